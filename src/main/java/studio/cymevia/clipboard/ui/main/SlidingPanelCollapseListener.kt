/*
 * Collapses the main sliding panel when clicked; NodeListConsumer installs it as the panel's fade
 * click listener.
 */
package studio.cymevia.clipboard.ui.main

import android.view.View

import com.sothree.slidinguppanel.SlidingUpPanelLayout

import studio.cymevia.clipboard.R

internal class SlidingPanelCollapseListener(private val consumer: NodeListConsumer) : View.OnClickListener {
    override fun onClick(view: View) {
        consumer.activity.findViewById<SlidingUpPanelLayout>(R.id.mainSlidingLayout).panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }
}
