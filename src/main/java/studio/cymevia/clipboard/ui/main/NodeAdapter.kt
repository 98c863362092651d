/*
 * Lists the names of enabled nodes in a RecyclerView. updateList rebuilds the name list from the
 * node objects and redraws every row, and the item count and row binding both read that list.
 */
package studio.cymevia.clipboard.ui.main

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.data.model.Node

@SuppressLint("NotifyDataSetChanged")
class NodeAdapter : RecyclerView.Adapter<NodeAdapter.NodeViewHolder>() {

    /**
     * Null means there is nothing to show, and getItemCount then reports 0.
     */
    private var nodeNameList: List<String>? = null

    /**
     * Returns the number of rows shown. Example: an enabled node with an empty name and platform
     * Android, plus a disabled node, gives [Android] and returns 1; if all nodes are disabled, the
     * result is an empty list and 0.
     */
    fun updateList(context: Context, nodeList: List<Node>?): Int {
        nodeNameList = if (nodeList.isNullOrEmpty()) null
        else {
            val returnList = ArrayList<String>()
            for (node: Node in nodeList) {
                if (node.isEnable) {
                    var nodeName: String? = node.name
                    // A missing name falls back to the platform and then to the untitled string,
                    // so every row has text.
                    if (nodeName.isNullOrEmpty()) {
                        nodeName = node.platform
                    }
                    if (nodeName.isNullOrEmpty()) {
                        nodeName = context.getString(R.string.untitled)
                    }
                    returnList.add(nodeName)
                }
            }
            returnList
        }
        // Also runs when the list is cleared, so old rows disappear.
        notifyDataSetChanged()
        return nodeNameList?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NodeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_node, parent, false)
        return NodeViewHolder(view)
    }

    override fun getItemCount(): Int {
        return nodeNameList?.size ?: 0
    }

    override fun onBindViewHolder(holder: NodeViewHolder, position: Int) {
        // If position is out of range, getOrNull leaves the row's old text in place.
        nodeNameList?.getOrNull(position)?.let { holder.nameView.text = it }
    }

    inner class NodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val nameView: TextView = view.findViewById(R.id.nodeNameView)

    }

}
