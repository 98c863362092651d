/*
 * Applies each emitted node list to the main screen. If any node is enabled, it shows the node
 * RecyclerView, sized to its rows. Otherwise it shows the empty view and clears the adapter with
 * null. Either way it tells the activity's tutorial UI whether the list counts as empty. It then
 * re-enables touch on the sliding panel, installs the collapse-on-fade-click listener and makes
 * the history blocker view transparent.
 */
package studio.cymevia.clipboard.ui.main

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sothree.slidinguppanel.SlidingUpPanelLayout

import io.reactivex.functions.Consumer

import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.data.model.Node

internal class NodeListConsumer(val activity: MainActivity) : Consumer<List<Node>> {
    override fun accept(list: List<Node>) {
        // A list of disabled nodes only has no rows to show, so it shows the empty view.
        if (list.any { it.isEnable }) {
            activity.findViewById<RecyclerView>(R.id.mainNodeRecyclerView).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.mainNodeEmptyView).visibility = View.GONE

            // The count returned by updateList is taken as the number of rows the view must fit.
            val size = activity.nodeAdapter.updateList(activity, list)

            // The list grows with its items up to five rows
            val maxSize = if (size > 5) 5 else size

            val layoutParams = activity.findViewById<RecyclerView>(R.id.mainNodeRecyclerView).layoutParams
            // Example: 7 rows are capped at 5, giving 5 times item_node_height; 3 rows give 3
            // times that height.
            layoutParams.height = (maxSize * activity.resources.getDimension(R.dimen.item_node_height)).toInt()

            // requestLayout is needed so the new height takes effect.
            activity.findViewById<RecyclerView>(R.id.mainNodeRecyclerView).requestLayout()

            activity.updateTutorialUi(null, false)

        } else {
            activity.findViewById<RecyclerView>(R.id.mainNodeRecyclerView).visibility = View.GONE
            activity.findViewById<TextView>(R.id.mainNodeEmptyView).visibility = View.VISIBLE

            // Passing null empties the adapter, so stale rows are gone if the list is shown again.
            activity.nodeAdapter.updateList(activity, null)

            activity.findViewById<RecyclerView>(R.id.mainNodeRecyclerView).requestLayout()

            activity.updateTutorialUi(null, true)
        }

        // A click on the panel's faded area now collapses the panel.
        activity.findViewById<SlidingUpPanelLayout>(R.id.mainSlidingLayout)
                .setFadeOnClickListener(SlidingPanelCollapseListener(this))

        activity.findViewById<SlidingUpPanelLayout>(R.id.mainSlidingLayout).isTouchEnabled = true

        // A transparent background stops the blocker view from visibly covering the history area.
        activity.findViewById<View>(R.id.historyTouchBlockerView).setBackgroundColor(Color.TRANSPARENT)
    }
}
