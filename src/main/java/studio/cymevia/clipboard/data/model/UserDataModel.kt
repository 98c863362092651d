package studio.cymevia.clipboard.data.model

import com.google.gson.annotations.Expose

data class UserDataModel(@Expose val nodes: MutableList<Node> = ArrayList()) {
    /**
     * Returns the first node with this token, or null.
     */
    fun getNode(token: String): Node? {
        nodes.forEach {
            if (token == it.token) return it
        }
        return null
    }

    // Replaces the node with the same token at its position, or appends it if none exists.
    fun updateNode(targetNode: Node) {
        var index = -1
        for (i in nodes.indices) {
            if (targetNode.token == nodes[i].token) {
                index = i
                break
            }
        }
        if (index >= 0) nodes.removeAt(index)
        // After removing the last of three nodes, index 2 equals size 2, so appending restores the
        // same position.
        if (index in 0..(nodes.size - 1)) nodes.add(index, targetNode)
        else nodes.add(targetNode)
    }
}
