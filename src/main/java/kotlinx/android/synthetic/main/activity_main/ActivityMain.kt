/*
 * Defines one read-only extension property on Activity for each view of the main screen layout, so
 * activity code can write mainToolbar instead of a findViewById call. Each getter runs
 * findViewById on every read and keeps nothing. The lookup therefore searches the current view
 * tree each time, and it only works after setContentView has installed a layout holding that id.
 * The properties share no state with one another and need no call order among themselves.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import studio.cymevia.clipboard.R

/**
 * The views of activity_main by id, as the Kotlin Android Extensions plugin would make them; no
 * compiler plugin makes them in this build.
 */
val Activity.mainFloatingButton: ExtendedFloatingActionButton get() = findViewById(R.id.mainFloatingButton)
/**
 * The type argument of findViewById comes from the declared property type, so a view of another
 * class under this id fails with a cast exception when the property is read, not when the layout
 * inflates.
 */
val Activity.historyRecyclerView: RecyclerView get() = findViewById(R.id.historyRecyclerView)
val Activity.mainLoadingLayout: View get() = findViewById(R.id.mainLoadingLayout)
val Activity.mainToolbar: Toolbar get() = findViewById(R.id.mainToolbar)
val Activity.mainDrawerLayout: DrawerLayout get() = findViewById(R.id.mainDrawerLayout)
val Activity.mainNavView: NavigationView get() = findViewById(R.id.mainNavView)
val Activity.mainSignOutView: View get() = findViewById(R.id.mainSignOutView)
val Activity.mainSelfNodeNameView: TextView get() = findViewById(R.id.mainSelfNodeNameView)
val Activity.mainAddDeviceButton: View get() = findViewById(R.id.mainAddDeviceButton)
val Activity.mainSlidingLayout: SlidingUpPanelLayout get() = findViewById(R.id.mainSlidingLayout)
val Activity.historyTouchBlockerView: View get() = findViewById(R.id.historyTouchBlockerView)
val Activity.mainNodeRecyclerView: RecyclerView get() = findViewById(R.id.mainNodeRecyclerView)
val Activity.historyRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.historyRefreshLayout)
val Activity.historyChipGroup: ChipGroup get() = findViewById(R.id.historyChipGroup)
val Activity.tutorialAddItem: View get() = findViewById(R.id.tutorialAddItem)
val Activity.tutorialSendItem: View get() = findViewById(R.id.tutorialSendItem)
val Activity.tutorialSendCloseButton: View get() = findViewById(R.id.tutorialSendCloseButton)
val Activity.mainHistoryLayout: View get() = findViewById(R.id.mainHistoryLayout)
val Activity.mainTutorialLayout: View get() = findViewById(R.id.mainTutorialLayout)
