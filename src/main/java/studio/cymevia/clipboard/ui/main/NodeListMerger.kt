/*
 * Combines the node list with this device's own token. With an empty token every node is kept.
 * Otherwise the matching node is left out of the result and its name is shown on the main thread.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

import studio.cymevia.clipboard.data.model.Node

internal class NodeListMerger(val activity: MainActivity) : BiFunction<List<Node>, String, List<Node>> {
    override fun apply(nodeList: List<Node>, selfNodeToken: String): List<Node> {
        val result = mutableListOf<Node>()

        if (selfNodeToken.isEmpty()) {
            result.addAll(nodeList)
        } else {
            // This device's own node is shown separately, not in the list
            var selfNode: Node? = null

            nodeList.forEach { node ->
                if (node.token == selfNodeToken) {
                    // If several nodes share the token, the last one seen is the one whose name is
                    // shown.
                    selfNode = node

                } else {
                    result.add(node)
                }
            }

            if (selfNode != null) {
                // The label is updated through the main-thread scheduler rather than from apply's
                // calling thread.
                AndroidSchedulers.mainThread().scheduleDirect(SelfNodeNameRunnable(this, selfNode))
            }
        }

        return result
    }
}
