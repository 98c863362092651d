/*
 * Makes the main screen's self-node label visible and sets its text to this device's node name;
 * the merger posts it to the main thread.
 */
package studio.cymevia.clipboard.ui.main

import android.view.View
import android.widget.TextView

import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.data.model.Node

internal class SelfNodeNameRunnable(private val merger: NodeListMerger, private val selfNode: Node) : Runnable {
    override fun run() {
        merger.activity.findViewById<TextView>(R.id.mainSelfNodeNameView).visibility = View.VISIBLE
        merger.activity.findViewById<TextView>(R.id.mainSelfNodeNameView).text = selfNode.name
    }
}
