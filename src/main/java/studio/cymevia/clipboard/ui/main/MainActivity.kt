/*
 * Runs the main screen: a navigation drawer, a toolbar, a sliding node panel, a filterable history
 * list and a tutorial layout, all backed by a MainViewModel built from the application component.
 * Sign-in state from the view model shows or hides the signed-in controls. Files picked through
 * the floating button come back in onActivityResult and go to the view model for sending. While
 * the activity is resumed, a broadcast receiver triggers history or node refreshes. Every Rx
 * subscription goes into one CompositeDisposable, which is cleared in onDestroy.
 */
package studio.cymevia.clipboard.ui.main

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sothree.slidinguppanel.SlidingUpPanelLayout

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_main.*

import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.ClipParam
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.ui.about.AboutActivity
import studio.cymevia.clipboard.ui.add.AddDeviceActivity
import studio.cymevia.clipboard.ui.how.HowToActivity
import studio.cymevia.clipboard.ui.privacy.PrivacyActivity
import studio.cymevia.clipboard.ui.settings.SettingsActivity
import studio.cymevia.clipboard.util.Debug

import timber.log.Timber

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any init method runs, because the init methods and listeners
     * read it.
     */
    lateinit var viewModel: MainViewModel
    /**
     * Built in onCreate because it takes the activity as a constructor argument; initHistoryUi and
     * the chip filter depend on it.
     */
    lateinit var historyAdapter: HistoryAdapter
    val nodeAdapter = NodeAdapter()

    /**
     * Holds every subscription made here, including the ones added on each onResume, until
     * onDestroy clears them.
     */
    val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        this.historyAdapter = HistoryAdapter(this)

        // The cast throws ClassCastException if the application object is not a ClipApplication.
        val component = (applicationContext as ClipApplication).appComponent
        this.viewModel = MainViewModel(component, this)

        viewModel.exceptionHandler = OnCreateErrorConsumer(this)
        initNavigationUi()
        initToolBar()
        initNodeListUi()
        initHistoryUi()
        initTutorialUi()

        // Opens a chooser for any openable content with multiple selection allowed; the picked
        // items return in onActivityResult under RC_GET_CONTENT.
        mainFloatingButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.addCategory(Intent.CATEGORY_OPENABLE)

            try {
                startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), RC_GET_CONTENT)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(this, R.string.fab_error, Toast.LENGTH_SHORT).show()
            }
        }

        // The button hides during any scroll or fling and reappears only when scrolling stops.
        historyRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mainFloatingButton.show()
                } else {
                    mainFloatingButton.hide()
                }
            }
        })
        // Giving the loading overlay a click listener makes it clickable, so it consumes taps
        // instead of letting them reach the views underneath.
        mainLoadingLayout.setOnClickListener(EmptyClickListener)

        // The first sign-in check switches the signed-in controls on or off through refreshMainUi
        // on the main thread; errors are logged and shown as a toast.
        compositeDisposable.add(viewModel.isSignedIn()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    refreshMainUi(it)
                }, Consumer { ex ->
                    Timber.e(ex)
                    Debug.showErrorToast(this, ex)
                }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or a result without an intent sends nothing.
        if (resultCode != RESULT_OK || data == null) {
            return
        }
        if (requestCode != RC_GET_CONTENT) {
            return
        }

        // Keyed by Uri, so an item reported both as data and inside clipData is counted only once.
        val list = mutableMapOf<Uri, String>()
        data.data?.run {
            // A null type from the content resolver falls back to the wildcard type, so every
            // entry has a non-null value.
            var mimeType = contentResolver.getType(this)
            if (mimeType == null) {
                mimeType = "*/*"
            }

            list.put(this, mimeType)
        }
        // Multiple selections arrive in clipData; each item's type is resolved the same way as the
        // single-item case.
        data.clipData?.run {
            for (i in 0 until this.itemCount) {
                val item = this.getItemAt(i)
                val uri = item.uri

                var mimeType = contentResolver.getType(uri)
                if (mimeType == null) {
                    mimeType = "*/*"
                }

                list.put(uri, mimeType)
            }
        }

        if (list.isEmpty()) {
            return
        }
        // The limit applies to distinct Uris. For example, 11 picked files show the error toast
        // and none are sent; 10 are sent.
        if (list.size > 10) {
            Toast.makeText(this, R.string.upload_count_error, Toast.LENGTH_LONG).show()
            return
        }

        // No observeOn here, so SendDoneLogger and SendErrorLogger run on whatever thread the view
        // model's stream emits on.
        compositeDisposable.add(viewModel.requestSendingFile(list)
                .subscribe(SendDoneLogger, SendErrorLogger))
    }

    override fun onResume() {
        super.onResume()

        // Sign-in state is checked again on every resume, so it reflects any change made while
        // another screen was in front.
        compositeDisposable.add(viewModel.isSignedIn()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(OnResumeSignedInConsumer(this), Consumer<Throwable> {
                    Timber.e(it)
                    Debug.showErrorToast(this, it)
                }))

        compositeDisposable.add(viewModel.updateShortcut()
                .subscribe(ShortcutShownConsumer, Consumer<Throwable> {
                    Timber.e(it)
                    Debug.showErrorToast(this, it)
                }))

        // Registered here and unregistered in onPause, so update broadcasts are handled only while
        // this screen is in the foreground. The two calls must stay paired, because unregistering
        // a receiver that was never registered throws IllegalArgumentException.
        val filter = IntentFilter().apply {
            addAction(ClipParam.UpdateBroadcast.ACTION)
        }
        this.registerReceiver(updatedReceiver, filter)
    }

    override fun onPause() {
        this.unregisterReceiver(updatedReceiver)

        super.onPause()
    }

    override fun onDestroy() {
        // clear() disposes all pending work so no callback touches the views after destruction.
        compositeDisposable.clear()

        super.onDestroy()
    }

    private fun initNavigationUi() {
        setSupportActionBar(mainToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // The drawer toggle uses the same string for both its open and close descriptions.
        val toggle = ActionBarDrawerToggle(this, mainDrawerLayout, mainToolbar, R.string.app_name, R.string.app_name)
        mainDrawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        // Each menu item opens its activity; the drawer then closes, and returning true marks the
        // item as handled.
        mainNavView.setNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.navItemAbout -> {
                    val intent = Intent(this, AboutActivity::class.java)
                    startActivity(intent)
                }
                R.id.navItemHowToUse -> {
                    val intent = Intent(this, HowToActivity::class.java)
                    startActivity(intent)
                }
                R.id.navItemPrivacy -> {
                    val intent = Intent(this, PrivacyActivity::class.java)
                    startActivity(intent)
                }
                R.id.navItemSettings -> {
                    val intent = Intent(this, SettingsActivity::class.java)
                    startActivity(intent)
                }
            }

            mainDrawerLayout.closeDrawers()
            true
        }
        mainSignOutView.setOnClickListener(NavigationSignOutListener(this))

        // Tapping the drawer header only closes the drawer.
        mainNavView.getHeaderView(0)?.run {
            setOnClickListener {
                mainDrawerLayout.closeDrawers()
            }
        }
    }

    private fun initToolBar() {
        mainSelfNodeNameView.setOnLongClickListener(ToolBarLongClickListener(this))
        mainAddDeviceButton.setOnClickListener {
            val intent = Intent(this, AddDeviceActivity::class.java)
            startActivity(intent)
        }
    }

    private fun initNodeListUi() {
        mainSlidingLayout.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelStateChanged(
                    panel: View?,
                    previousState: SlidingUpPanelLayout.PanelState?,
                    newState: SlidingUpPanelLayout.PanelState?
            ) {
                // The blocker is visible only while the panel is expanded or being dragged, and it
                // stops touches from reaching the history list under the panel. In the collapsed,
                // hidden and anchored states it is invisible.
                when (newState) {
                    SlidingUpPanelLayout.PanelState.COLLAPSED,
                    SlidingUpPanelLayout.PanelState.HIDDEN,
                    SlidingUpPanelLayout.PanelState.ANCHORED -> {
                        historyTouchBlockerView.visibility = View.INVISIBLE
                    }
                else -> {
                        historyTouchBlockerView.visibility = View.VISIBLE
                    }
                }
            }

            override fun onPanelSlide(panel: View?, slideOffset: Float) {}
        })

        mainNodeRecyclerView.run {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = nodeAdapter
        }
    }

    private fun initHistoryUi() {
        historyRecyclerView.layoutManager = LinearLayoutManager(this)
        historyRecyclerView.adapter = historyAdapter

        historyRefreshLayout.setOnRefreshListener { requestHistoryRefresh() }

        val anim = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in)
        historyChipGroup.run {
            // A chip ID not listed here, such as the one sent when no chip is checked, falls back
            // to ALL_FILTER. The fade-in animation replays on every change.
            setOnCheckedChangeListener { group, checkedId ->
                when (checkedId) {
                    R.id.historyChipImage -> historyAdapter.filter(HistoryAdapter.IMAGE_FILTER)
                    R.id.historyChipText -> historyAdapter.filter(HistoryAdapter.TEXT_FILTER)
                    R.id.historyChipLink -> historyAdapter.filter(HistoryAdapter.LINK_FILTER)
                    R.id.historyChipFile -> historyAdapter.filter(HistoryAdapter.FILE_FILTER)
                    else -> historyAdapter.filter(HistoryAdapter.ALL_FILTER)
                }
                historyRecyclerView.startAnimation(anim)
            }
        }

        // History item clicks are handled on the main thread by HistoryClickConsumer.
        compositeDisposable.add(historyAdapter.getOnClickObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(HistoryClickConsumer(this),
                        HistoryErrorLogger))
    }

    /**
     * INVISIBLE rather than GONE keeps each control's layout space, so signing in or out does not
     * shift the layout.
     */
    fun refreshMainUi(isSignedIn: Boolean) {
        if (isSignedIn) {
            mainSelfNodeNameView.visibility = View.VISIBLE
            historyChipGroup.visibility = View.VISIBLE
            historyRefreshLayout.visibility = View.VISIBLE
            mainFloatingButton.visibility = View.VISIBLE
            mainNavView.menu.findItem(R.id.navItemSettings)?.isVisible = true
            mainSignOutView.visibility = View.VISIBLE
        } else {
            mainSelfNodeNameView.visibility = View.INVISIBLE
            historyChipGroup.visibility = View.INVISIBLE
            historyRefreshLayout.visibility = View.INVISIBLE
            mainFloatingButton.visibility = View.INVISIBLE
            mainNavView.menu.findItem(R.id.navItemSettings)?.isVisible = false
            mainSignOutView.visibility = View.INVISIBLE
        }
    }

    @SuppressLint("CheckResult")
    fun requestNodeRefresh() {
        // The current name is captured before doOnSubscribe replaces it with the loading text, so
        // the error handler can put it back.
        val shownName = mainSelfNodeNameView.text
        // zip waits for both the forced node fetch and the self token and combines them with
        // NodeListMerger. Only after that does flatMap clear the need-to-refresh flag, then pass
        // the merged result on through ReturnNodeListFunction. If either source fails, the flag is
        // left as it was.
        compositeDisposable.addAll(
                Single.zip(
                            viewModel.getNodes(true),
                            viewModel.getSelfNodeToken(),
                            NodeListMerger(this))
                        .flatMap { viewModel.setNeedToRefreshNode(false)
                                .flatMap(ReturnNodeListFunction(it)) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            // The name view is disabled and shows the loading text from
                            // subscription until the refresh ends; a failed one shows the
                            // name again.
                            mainSelfNodeNameView.isEnabled = false
                            mainSelfNodeNameView.alpha = ClipParam.DISABLE_ALPHA
                            mainSelfNodeNameView.text = getString(R.string.loading)
                        }
                        .doFinally {
                            // Runs after success, error or disposal, so the name view is always
                            // re-enabled.
                            mainSelfNodeNameView.isEnabled = true
                            mainSelfNodeNameView.alpha = ClipParam.ENABLE_ALPHA
                        }
                        .subscribe(NodeListConsumer(this), Consumer {
                            Timber.e(it)
                            mainSelfNodeNameView.text = shownName
                            Debug.showErrorToast(this, it)
                        }))
    }

    /**
     * The pull-to-refresh spinner shows from subscription until the request finishes, whether it
     * succeeds or fails.
     */
    fun requestHistoryRefresh() {
        compositeDisposable.addAll(
                viewModel.listDriveFiles()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            historyRefreshLayout.isRefreshing = true
                        }
                        .doFinally {
                            historyRefreshLayout.isRefreshing = false
                        }
                        .subscribe(Consumer {
                            // The adapter gets a mutable copy of the emitted list.
                            historyAdapter.updateList(it.toMutableList())
                        }, Consumer { ex ->
                            Timber.e(ex)
                            Debug.showErrorToast(this, ex)
                        }))
    }

    private fun initTutorialUi() {
        tutorialAddItem.setOnClickListener {
            val intent = Intent(this, AddDeviceActivity::class.java)
            startActivity(intent)
        }
        tutorialSendItem.setOnClickListener(TutorialInstructionClickListener(this))
        tutorialSendCloseButton.setOnClickListener(TutorialShownClickListener(this))
    }

    /**
     * A null argument leaves that tutorial item unchanged. For example, updateTutorialUi(isOneNode
     * = false) hides only the add-device item, and the send item keeps its current visibility.
     */
    fun updateTutorialUi(isTutorialSendShowed: Boolean? = null, isOneNode: Boolean? = null) {
        Timber.d("updateTutorialUi: $isTutorialSendShowed, $isOneNode")

        if (isTutorialSendShowed != null) {
            if (isTutorialSendShowed) {
                tutorialSendItem.visibility = View.GONE
            } else {
                tutorialSendItem.visibility = View.VISIBLE
            }
        }
        if (isOneNode != null) {
            if (isOneNode) {
                tutorialAddItem.visibility = View.VISIBLE
            } else {
                tutorialAddItem.visibility = View.GONE
            }
        }

        // The history replaces the tutorial only when both tutorial items are gone. For example,
        // send tutorial already shown plus more than one node leaves both GONE, so the history is
        // shown and refreshed.
        if (tutorialSendItem.visibility == View.GONE &&
                tutorialAddItem.visibility == View.GONE) {
            mainHistoryLayout.visibility = View.VISIBLE
            mainTutorialLayout.visibility = View.GONE
            requestHistoryRefresh()
            // On the first entry, the onboarding homepage screen is logged and the first-enter
            // flag is stored. On later entries the chain emits false and does nothing else.
            compositeDisposable.add(viewModel.isFirstEnter()
                    .flatMap {
                        if (it) {
                            viewModel.logOnBoardingScreen(AnalyticsManager.OnBoardingScreen.S6_HOMEPAGE_FIRST)
                            viewModel.setFirstEntered()
                        } else {
                            Single.just(false)
                        }
                    }.subscribe(TutorialUiDoneConsumer,
                            TutorialUiErrorConsumer))
        } else {
            mainHistoryLayout.visibility = View.GONE
            mainTutorialLayout.visibility = View.VISIBLE
        }
    }

    @SuppressLint("CheckResult")
    fun showWhatsNew() {
        // This value goes to WhatsNewVersionFunction and is saved once that step completes.
        val versionCode = 35

        // setWhatsNewNumber runs only after the Completable from WhatsNewVersionFunction
        // completes; if that step errors, the stored number is not updated.
        compositeDisposable.add(
                viewModel.getWhatsNewNumber()
                        .flatMapCompletable(WhatsNewVersionFunction(this, versionCode))
                        .andThen(viewModel.setWhatsNewNumber(versionCode))
                        .subscribe(VersionCheckDoneConsumer, VersionCheckErrorConsumer))
    }

    companion object {
        /**
         * Must match the check in onActivityResult, or picked files are ignored.
         */
        const val RC_GET_CONTENT = 9527
    }

    private val updatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ClipParam.UpdateBroadcast.ACTION) {
                // The content extra is matched with contains rather than equality, so one
                // broadcast containing both values refreshes both the history and the nodes. A
                // missing extra does nothing.
                intent.getStringExtra(ClipParam.UpdateBroadcast.KEY_CONTENT)?.let {
                    if (it.contains(ClipParam.UpdateBroadcast.VALUE_HISTORY)) {
                        requestHistoryRefresh()
                    }
                    if (it.contains(ClipParam.UpdateBroadcast.VALUE_NODE)) {
                        requestNodeRefresh()
                    }
                }
            }
        }
    }
}
