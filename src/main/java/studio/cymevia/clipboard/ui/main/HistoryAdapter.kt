/*
 * Backs a RecyclerView list of Google Drive history files, each shown as a text, image, link or
 * generic file row. Callers push the full list with updateList and narrow it with filter; both
 * rebuild a filtered copy through processList, which may add a leading send row and an empty-state
 * row. getTypeByFile maps each entry's MIME type to a view type, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder fills it in. Button taps are not handled here: they are
 * emitted as ClickData through the subject returned by getOnClickObservable, so a subscriber must
 * be attached before taps occur.
 */
package studio.cymevia.clipboard.ui.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.api.services.drive.model.File
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.util.ClipUtils
import studio.cymevia.clipboard.util.DriveManager
import timber.log.Timber

class HistoryAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every row and button tap is pushed here; as a PublishSubject it only delivers clicks that
     * happen after a subscriber attaches.
     */
    private val onClickSubject: PublishSubject<ClickData> = PublishSubject.create()

    /**
     * Both format strings are read once at construction and reused for every bound image and file
     * row.
     */
    private val imageInfoFormat: String = context.getString(R.string.history_image_info_format)
    private val fileInfoFormat: String = context.getString(R.string.history_file_info_format)

    /**
     * Unfiltered source list as given by updateList; processList never adds placeholder rows to
     * it, only to filteredList.
     */
    private var historyList: MutableList<File>? = null
    /**
     * Displayed list, always rebuilt as a fresh copy, so it can hold the send and empty
     * placeholder rows without touching historyList.
     */
    private var filteredList: MutableList<File>? = null

    /**
     * Null means no filtering; processList also compares it against the companion filters to
     * decide whether the send row appears.
     */
    private var filter: ((File) -> Boolean)? = null

    /**
     * Replaces the source list and rebuilds the displayed rows with whatever filter is currently
     * set.
     */
    fun updateList(list: MutableList<File>?) {
        historyList = list
        processList()
    }

    /**
     * Stores the predicate and rebuilds the displayed rows from the current source list.
     */
    fun filter(predicate: (File) -> Boolean) {
        filter = predicate
        processList()
    }

    /**
     * Removes the entry from both lists, because filteredList is a separate copy and would
     * otherwise keep showing it.
     */
    fun deleteHistory(fileId: String) {
        historyList?.removeAll { historyFile: File ->
            historyFile.id == fileId
        }
        // Stays -1 when the id is not on screen, for example when the current filter hides it, and
        // then no removal is notified.
        var itemToRemove = -1
        filteredList?.let { list ->
            for (i: Int in list.indices) {
                if (list[i].id == fileId) {
                    // The index counts the send row too, so with rows [send, a, b] deleting b's id
                    // gives 2, which is the correct adapter position.
                    itemToRemove = i
                }
            }
            if (itemToRemove >= 0) {
                list.removeAt(itemToRemove)
                // Animates a single removal rather than reloading the whole list.
                notifyItemRemoved(itemToRemove)
            }
        }
    }

    /**
     * Builds the displayed list from historyList, applying the filter when one is set and copying
     * the list otherwise.
     */
    private fun processList() {
        val list: MutableList<File>? = historyList?.run {
            filter?.let { predicate ->
                val filteredList = this.filter { historyFile: File -> predicate(historyFile) }
                filteredList.toMutableList()
            } ?: run {
                this.toMutableList()
            }
        }
        // A null historyList yields an empty list rather than null, so the placeholder steps below
        // still run.
        filteredList = list ?: mutableListOf()
        filteredList?.let {
            // Lambdas are compared as objects here, so only the exact companion values ALL_FILTER,
            // TEXT_FILTER and LINK_FILTER count, not a different lambda with the same logic. Image
            // and file filters get no send row.
            if (filter == null || filter == ALL_FILTER || filter == TEXT_FILTER || filter == LINK_FILTER) {
                // placeholder row that opens the send action
                val sendFile: File = File()
                sendFile.mimeType = MIME_TYPE_SEND
                it.add(0, sendFile)
            }

            // Reached only when no send row was added and nothing passed the filter. For example,
            // IMAGE_FILTER over a list of text entries gives [] and then one empty row;
            // TEXT_FILTER over [text, image] gives [send, text] and no empty row.
            if (it.isEmpty()) {
                val emptyFile: File = File()
                emptyFile.mimeType = MIME_TYPE_EMPTY
                it.add(emptyFile)
            }
        }

        // A full refresh is needed because filtering can change any number of rows.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return filteredList?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // An out-of-range position gives null, which getTypeByFile maps to TYPE_UNKNOWN.
        return getTypeByFile(filteredList?.getOrNull(position))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view: View
        return when (viewType) {
            // Unknown entries reuse the empty-state layout instead of failing.
            TYPE_UNKNOWN, TYPE_EMPTY -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_history_empty, parent, false)
                HistoryEmptyHolder(view)
            }

            TYPE_SEND -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_history_send, parent, false)
                HistorySendHolder(view)
            }

            TYPE_TEXT -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_history_text, parent, false)
                HistoryTextHolder(view)
            }

            TYPE_IMAGE -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_history_image, parent, false)
                HistoryImageHolder(view)
            }

            TYPE_LINK -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_history_link, parent, false)
                HistoryLinkHolder(view)
            }

            TYPE_FILE -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_history_file, parent, false)
                HistoryFileHolder(view)
            }

            else -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_history_text, parent, false)
                HistoryTextHolder(view)
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // getOrNull guards against a position outside the current list.
        val file: File? = filteredList?.getOrNull(position)

        file?.let { _: File ->
            when (holder) {
                is HistoryBaseHolder -> {
                    file.appProperties?.get(KEY_PLATFORM)?.let { platform: String ->
                        if (platform == PLATFORM_CHROME) {
                            holder.platformView.setImageResource(R.drawable.ic_computer)
                        } else {
                            holder.platformView.setImageResource(R.drawable.ic_phone)
                        }
                    }

                    // Listeners are set again on every bind so the captured file and position
                    // match the row now shown; the button id tells the subscriber which action was
                    // tapped.
                    arrayOf<MaterialButton>(holder.downloadButton,
                                            holder.copyButton,
                                            holder.copyLinkButton,
                                            holder.trashButton).onEach { button: MaterialButton ->
                        button.setOnClickListener {
                            onClickSubject.onNext(ClickData(file, button.id, position))
                        }
                    }

                    // Each content type shows only the action buttons that apply to it; the trash
                    // button is never hidden here.
                    when (holder.itemViewType) {
                        TYPE_TEXT -> {
                            holder.copyButton.visibility = View.VISIBLE
                            holder.copyLinkButton.visibility = View.GONE
                            holder.downloadButton.visibility = View.GONE
                            holder as HistoryTextHolder
                            holder.textView.text = DriveManager.getPreview(file.appProperties)
                        }

                        TYPE_IMAGE -> {
                            holder.copyButton.visibility = View.GONE
                            holder.copyLinkButton.visibility = View.GONE
                            holder.downloadButton.visibility = View.VISIBLE
                            holder as HistoryImageHolder
                            // Drive-hosted images show their thumbnail, name and dimensions;
                            // entries whose MIME type starts with image/link instead load the URL
                            // stored in the preview and hide the title.
                            if (file.hasThumbnail) {
                                holder.downloadButton.visibility = View.VISIBLE
                                Glide.with(context)
                                    .load(file.thumbnailLink)
                                    .into(holder.imageView)
                                holder.titleView.visibility = View.VISIBLE
                                holder.titleView.text =
                                    file.name ?: context.getString(R.string.untitled)
                                val height: Int? = file.imageMediaMetadata.height
                                val width: Int? = file.imageMediaMetadata.width
                                if (width != null && height != null) {
                                    // The format receives height first, then width, then the type
                                    // text from ClipUtils.
                                    holder.infoView.text = String.format(
                                        imageInfoFormat,
                                        height,
                                        width,
                                        ClipUtils.getFileType(file)
                                    )
                                }
                            } else if (file.mimeType.startsWith("image/link")) {
                                holder.downloadButton.visibility = View.GONE
                                DriveManager.getPreview(file.appProperties).also { url ->
                                    holder.titleView.visibility = View.GONE
                                    holder.infoView.text = url
                                    if (url != null) {
                                        Glide.with(context).load(url).into(holder.imageView)
                                    }
                                }
                            }
                        }

                        TYPE_LINK -> {
                            holder.copyButton.visibility = View.GONE
                            holder.copyLinkButton.visibility = View.VISIBLE
                            holder.downloadButton.visibility = View.GONE
                            holder as HistoryLinkHolder
                            // The stored preview is the URL itself, used for the label, the
                            // favicon request and the page fetch.
                            val preview: String? = DriveManager.getPreview(file.appProperties)
                            preview?.let { url: String ->
                                holder.urlView.text = url
                                Glide.with(context)
                                    .load(IMAGE_LINK_PATH + url)
                                    .into(holder.iconView)
                                // Clears any title left from the previous binding of this recycled
                                // holder before the fetch completes.
                                holder.titleView.text = null
                                // Records which URL this holder is now showing; the async
                                // callbacks compare against it so a late result is not written
                                // into a holder that has been rebound to another link.
                                holder.link = url
                                // The page is fetched with Jsoup on the IO scheduler, and the
                                // title is applied on the main thread, because view updates must
                                // happen there.
                                Schedulers.io().scheduleDirect {
                                    try {
                                        val document: Document = Jsoup.connect(url).get()
                                        val title: String = document.title()
                                        AndroidSchedulers.mainThread().scheduleDirect {
                                            if (holder.link == url) {
                                                holder.titleView.text = title
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Timber.e(e)
                                        if (holder.link == url) {
                                            AndroidSchedulers.mainThread().scheduleDirect {
                                                holder.titleView.text =
                                                    context.getString(R.string.link_error)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        TYPE_FILE -> {
                            holder.copyButton.visibility = View.GONE
                            holder.copyLinkButton.visibility = View.GONE
                            holder.downloadButton.visibility = View.VISIBLE
                            holder as HistoryFileHolder
                            holder.titleView.text = file.name
                            val fileSize: String? = ClipUtils.readableFileSize(file.getSize())
                            val infoString: String = String.format(
                                fileInfoFormat, fileSize, ClipUtils.getFileType(file)
                            )
                            Timber.e("infoString = $infoString")
                            holder.infoView.text = infoString
                        }
                    }
                }

                is HistorySendHolder -> {
                    // The send row emits its placeholder file with the clicked view's id.
                    holder.itemView.setOnClickListener { view: View ->
                        onClickSubject.onNext(ClickData(file, view.id, position))
                    }
                }
            }
        }
    }

    /**
     * Exposes the subject only as an Observable, so callers can subscribe but cannot emit.
     */
    fun getOnClickObservable(): Observable<ClickData> {
        return onClickSubject
    }

    /**
     * Null files or files with no MIME type map to TYPE_UNKNOWN. The order of checks matters:
     * text/link must be tested before the broader text prefix.
     */
    private fun getTypeByFile(file: File?): Int {
        return file?.mimeType?.let { mimeType: String ->
            val hasThumbnail: Boolean = file.hasThumbnail ?: false
            when {
                mimeType == MIME_TYPE_SEND -> TYPE_SEND
                mimeType == MIME_TYPE_EMPTY -> TYPE_EMPTY
                mimeType.startsWith("text/link") -> TYPE_LINK
                mimeType.startsWith("text") -> TYPE_TEXT
                // An image MIME type without a thumbnail, such as image/png with hasThumbnail
                // false, falls through to TYPE_FILE; a null hasThumbnail counts as false.
                mimeType == "image/link" || (mimeType.startsWith("image") && hasThumbnail) -> TYPE_IMAGE
                else -> TYPE_FILE
            }
        } ?: TYPE_UNKNOWN
    }

    inner class HistoryEmptyHolder constructor(view: View) :
        RecyclerView.ViewHolder(view)

    inner class HistorySendHolder constructor(view: View) :
        RecyclerView.ViewHolder(view)

    /**
     * Shared by all content rows, holding the platform icon and the four action buttons that
     * onBindViewHolder toggles and wires.
     */
    open inner class HistoryBaseHolder constructor(view: View) :
        RecyclerView.ViewHolder(view) {

        val platformView: ImageView = view.findViewById(R.id.historyPlatformView)
        val copyButton: MaterialButton = view.findViewById(R.id.historyCopyButton)
        val copyLinkButton: MaterialButton = view.findViewById(R.id.historyCopyLinkButton)
        val downloadButton: MaterialButton = view.findViewById(R.id.historyDownloadButton)
        val trashButton: MaterialButton = view.findViewById(R.id.historyDeleteButton)
    }

    inner class HistoryTextHolder constructor(view: View) :
        HistoryBaseHolder(view) {

        val textView: TextView = view.findViewById(R.id.historyTextView)

    }

    inner class HistoryImageHolder constructor(view: View) :
        HistoryBaseHolder(view) {

        val imageView: ImageView = view.findViewById(R.id.historyImageView)
        val titleView: TextView = view.findViewById(R.id.historyImageTitleView)
        val infoView: TextView = view.findViewById(R.id.historyImageInfoView)
    }

    inner class HistoryLinkHolder constructor(view: View) :
        HistoryBaseHolder(view) {

        val iconView: ImageView = view.findViewById(R.id.historyLinkIconView)
        val titleView: TextView = view.findViewById(R.id.historyLinkTitleView)
        val urlView: TextView = view.findViewById(R.id.historyLinkUrlView)

        /**
         * Set during binding to the URL currently shown, so async title results can be matched
         * against it.
         */
        var link: String? = null
    }

    inner class HistoryFileHolder constructor(view: View) :
        HistoryBaseHolder(view) {
        val titleView: TextView = view.findViewById(R.id.historyFileTitleView)
        val infoView: TextView = view.findViewById(R.id.historyFileInfoView)
    }

    /**
     * Emitted on each tap: the bound file, the id of the tapped view, and the adapter position at
     * bind time.
     */
    data class ClickData(val file: File, val viewId: Int, val index: Int)

    companion object {
        /**
         * These MIME values mark rows created by processList and never come from Drive entries.
         */
        private const val MIME_TYPE_EMPTY: String = "clipt/empty"
        private const val MIME_TYPE_SEND: String = "clipt/send"

        /**
         * appProperties key whose value picks the computer icon when it equals PLATFORM_CHROME and
         * the phone icon otherwise; with no value the icon is left as it is.
         */
        private const val KEY_PLATFORM: String = "fromNodePlatform"
        private const val PLATFORM_CHROME: String = "Chrome"

        private const val IMAGE_LINK_PATH: String = "https://www.google.com/s2/favicons?sz=64&domain_url="

        /**
         * View type ids passed between getItemViewType, onCreateViewHolder and onBindViewHolder.
         */
        private const val TYPE_UNKNOWN: Int = -1
        private const val TYPE_EMPTY: Int = 0
        private const val TYPE_SEND: Int = 1
        private const val TYPE_TEXT: Int = 3
        private const val TYPE_IMAGE: Int = 4
        private const val TYPE_LINK: Int = 5
        private const val TYPE_FILE: Int = 6

        /**
         * Matches every file, but unlike a null filter it is compared by identity in processList,
         * and both cases get the send row.
         */
        val ALL_FILTER: (File) -> Boolean = { true }

        val TEXT_FILTER: (File) -> Boolean = { historyFile: File ->
            historyFile.mimeType.startsWith("text/plain")
        }

        val IMAGE_FILTER: (File) -> Boolean = { historyFile: File ->
            historyFile.mimeType.startsWith("image/")
        }

        val LINK_FILTER: (File) -> Boolean = { historyFile: File ->
            historyFile.mimeType.startsWith("text/link")
        }

        /**
         * Matches exactly what the text, image and link filters reject, so each file falls under
         * FILE_FILTER or at least one of those three.
         */
        val FILE_FILTER: (File) -> Boolean = { historyFile: File ->
            !historyFile.mimeType.startsWith("text/plain")
                    && !historyFile.mimeType.startsWith("image/")
                    && !historyFile.mimeType.startsWith("text/link")
        }
    }
}
