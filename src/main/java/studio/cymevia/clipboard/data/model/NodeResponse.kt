/*
 * Holds the node list read from the "nodes" JSON key, or null.
 */
package studio.cymevia.clipboard.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class NodeResponse(@Expose @SerializedName("nodes") val nodes: ArrayList<Node>? = null)
