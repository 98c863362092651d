package studio.cymevia.clipboard.ui.main

import android.view.View
import android.widget.TextView

import kotlin.jvm.internal.Ref

import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.data.model.Node

internal class SelfNodeNameRunnable(private val merger: NodeListMerger, private val selfNode: Ref.ObjectRef<Node>) : Runnable {
    override fun run() {
        merger.activity.findViewById<TextView>(R.id.mainSelfNodeNameView).visibility = View.VISIBLE
        // The !! holds because NodeListMerger schedules this only after the element is set to a
        // node.
        merger.activity.findViewById<TextView>(R.id.mainSelfNodeNameView).text = selfNode.element!!.name
    }
}
