/*
 * Maps any Boolean to a Single of the list given at construction, ignoring the Boolean's value.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

import studio.cymevia.clipboard.data.model.Node

internal class ReturnNodeListFunction(private val nodeList: List<Node>) : Function<Boolean, SingleSource<out List<Node>>> {
    override fun apply(it: Boolean): SingleSource<out List<Node>> {
        return Single.just(nodeList)
    }
}
