/*
 * Routes a click on a history row to the matching view model call. The choice is keyed by the
 * clicked view's id, which ClickData carries along with the file and its row index. Both copy
 * buttons share one call, and the send layout clears any checked chip before sending from the
 * clipboard. Ids with no branch do nothing.
 */
package studio.cymevia.clipboard.ui.main

import com.google.android.material.chip.ChipGroup

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import studio.cymevia.clipboard.R

import timber.log.Timber

class HistoryClickConsumer(private val activity: MainActivity) : Consumer<HistoryAdapter.ClickData> {
    override fun accept(data: HistoryAdapter.ClickData) {
        when (data.viewId) {
            R.id.historyCopyButton, R.id.historyCopyLinkButton -> {
                activity.viewModel.copyHistory(data.file.id, data.file.mimeType, data.index)
            }
            R.id.historyDownloadButton -> {
                activity.viewModel.downloadHistory(data.file, data.index)
            }
            R.id.historyDeleteButton -> {
                // The adapter is changed before the delete call is subscribed; if that call fails,
                // a history refresh is requested rather than leaving the adapter as changed.
                activity.historyAdapter.deleteHistory(data.file.id)
                activity.viewModel.deleteHistory(data.file.id, data.file.mimeType, data.index)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Action {
                            Timber.d("delete successfully.")
                        }, Consumer {
                            Timber.e(it)
                            activity.requestHistoryRefresh()
                        })
            }
            R.id.historySendLayout -> {
                val chipGroup = activity.findViewById<ChipGroup>(R.id.historyChipGroup)
                chipGroup.clearCheck()
                activity.viewModel.sendFromClipboard()
            }
        }
    }

}
