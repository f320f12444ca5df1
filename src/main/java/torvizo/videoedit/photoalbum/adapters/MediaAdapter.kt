/*
 * Binds a mixed list of ThumbnailSection titles and Medium items into three row kinds (section,
 * list or grid), chosen per position. Selection is held in selectedPaths, keyed by path. While it
 * is non-empty, taps toggle selection instead of calling itemClick. Display settings read from
 * config at creation sit in redrawing delegates, so each update call redraws every item.
 * Thumbnails are decoded on the main thread while binding: a video frame, an animated GIF on API
 * 28 and up, or a bitmap subsampled to about the column width.
 */
package torvizo.videoedit.photoalbum.adapters

import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import torvizo.videoedit.commons.activities.BaseSimpleActivity
import torvizo.videoedit.commons.extensions.beVisibleIf
import torvizo.videoedit.commons.views.FastScroller
import torvizo.videoedit.commons.views.MyRecyclerView
import torvizo.videoedit.photoalbum.R
import torvizo.videoedit.photoalbum.extensions.config
import torvizo.videoedit.photoalbum.helpers.TYPE_GIFS
import torvizo.videoedit.photoalbum.helpers.TYPE_IMAGES
import torvizo.videoedit.photoalbum.helpers.TYPE_VIDEOS
import torvizo.videoedit.photoalbum.helpers.VIEW_TYPE_LIST
import torvizo.videoedit.photoalbum.interfaces.MediaOperationsListener
import torvizo.videoedit.photoalbum.models.Medium
import torvizo.videoedit.photoalbum.models.ThumbnailItem
import torvizo.videoedit.photoalbum.models.ThumbnailSection
import java.io.File
import kotlin.properties.Delegates

/**
 * Day titles and media thumbnails, in a grid or a list (the folder's view type). A tap hands the
 * item to itemClick; a long press, where multiselect is allowed, starts selecting, and taps then
 * select until finishActMode.
 */
class MediaAdapter(
    val activity: BaseSimpleActivity, var media: ArrayList<ThumbnailItem>, val listener: MediaOperationsListener?,
    val isAGetIntent: Boolean, val allowMultiselect: Boolean, val allowPickingMultiple: Boolean, val path: String,
    val recyclerView: MyRecyclerView, val fastScroller: FastScroller? = null, val itemClick: (Any) -> Unit
) : RecyclerView.Adapter<MediaAdapter.ViewHolder>() {
    private val config = activity.config
    /**
     * This is read once, so a later change of the folder's view type only shows in a new adapter.
     */
    private val isListViewType = config.getFolderViewType(path) == VIEW_TYPE_LIST
    // a change of these redraws the items
    private var animateGifs by redrawing(config.animateGifs)
    private var cropThumbnails by redrawing(config.cropThumbnails)
    private var showFileTypes by redrawing(config.showThumbnailFileTypes)
    private var textColor by redrawing(config.textColor)
    private var primaryColor by redrawing(config.primaryColor)
    /**
     * Selection is kept by path rather than position, so it survives updateMedia for items whose
     * paths stay.
     */
    private val selectedPaths = HashSet<String>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = media.size

    /**
     * Positions out of range are not section titles, because isASectionTitle uses getOrNull.
     */
    override fun getItemViewType(position: Int) = when {
        isASectionTitle(position) -> ITEM_SECTION
        isListViewType -> ITEM_MEDIUM_LIST
        else -> ITEM_MEDIUM_GRID
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = when (viewType) {
            ITEM_SECTION -> R.layout.thumbnail_section
            ITEM_MEDIUM_LIST -> R.layout.photo_video_item_list
            else -> R.layout.photo_video_item_grid
        }
        // The row is inflated with the parent's layout params but not attached; RecyclerView
        // attaches it itself.
        return ViewHolder(LayoutInflater.from(activity).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView
        // Any other kind of ThumbnailItem is left unbound.
        when (val item = media[position]) {
            is ThumbnailSection -> (view as TextView).apply {
                text = item.title
                setTextColor(textColor)
            }
            is Medium -> bindMedium(view, item)
        }
    }

    private fun bindMedium(view: View, medium: Medium) {
        // The cast throws unless the list uses a GridLayoutManager, even in list view.
        val layoutManager = recyclerView.layoutManager as GridLayoutManager
        if (!isListViewType) {
            // square thumbnails, as wide as a column
            view.layoutParams = view.layoutParams.apply {
                if (layoutManager.orientation == RecyclerView.VERTICAL) {
                    // Example: a 1080 px wide list with 3 columns makes each tile 1080 / 3 = 360
                    // px tall.
                    height = recyclerView.width / layoutManager.spanCount
                } else {
                    // In a horizontal grid, the width follows the span instead.
                    width = recyclerView.height / layoutManager.spanCount
                }
            }
        }
        val thumbnail = view.findViewById<ImageView>(R.id.medium_thumbnail)
        thumbnail.scaleType = if (cropThumbnails) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        // The decode size is always the list's width per span, whatever the orientation.
        thumbnail.setImageDrawable(getThumbnail(medium, recyclerView.width / layoutManager.spanCount))
        view.findViewById<TextView>(R.id.medium_name).apply {
            // Grid tiles show the upper-cased extension: clip.mp4 shows MP4, and a name without a
            // dot shows in full.
            text = if (isListViewType) medium.name else medium.name.substringAfterLast('.').uppercase()
            if (isListViewType) setTextColor(textColor)
            // In a grid, the label shows only when showFileTypes is on and the medium is not a
            // plain image.
            beVisibleIf(isListViewType || showFileTypes && medium.type != TYPE_IMAGES)
        }
        // A selected item gets a half-transparent overlay in the primary colour: alpha 0x80 is 128
        // of 255.
        view.foreground = if (medium.path in selectedPaths) ColorDrawable(ColorUtils.setAlphaComponent(primaryColor, 0x80)) else null
        view.setOnClickListener {
            // Once anything is selected, taps toggle selection instead of opening the item.
            if (selectedPaths.isEmpty()) itemClick(medium) else toggleSelection(medium)
        }
        view.setOnLongClickListener {
            if (allowMultiselect) toggleSelection(medium)
            // The long press is consumed only when multiselect is allowed.
            allowMultiselect
        }
    }

    private fun getThumbnail(medium: Medium, size: Int): Drawable? {
        if (medium.type == TYPE_VIDEOS) {
            // Videos use a system thumbnail of MINI_KIND size, or null when none can be made.
            return ThumbnailUtils.createVideoThumbnail(medium.path, MediaStore.Images.Thumbnails.MINI_KIND)?.let { BitmapDrawable(activity.resources, it) }
        }
        if (medium.type == TYPE_GIFS && animateGifs && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // For an animated file, decodeDrawable gives an AnimatedImageDrawable, which only
            // plays once started.
            return ImageDecoder.decodeDrawable(ImageDecoder.createSource(File(medium.path))).apply { (this as? AnimatedImageDrawable)?.start() }
        }
        // decode a sample about the thumbnail's size
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only the dimensions are read into options.
        BitmapFactory.decodeFile(medium.path, options)
        // The sample size is the shorter side over the target size. A 4000×3000 photo for a 360 px
        // column gives 3000 / 360 = 8, so it decodes at 500×375. Unknown dimensions of -1 give a
        // sample size of 1.
        options.inSampleSize = maxOf(1, minOf(options.outWidth, options.outHeight) / maxOf(size, 1))
        options.inJustDecodeBounds = false
        // This gives null, and so no thumbnail, when the file can't be decoded.
        return BitmapFactory.decodeFile(medium.path, options)?.let { BitmapDrawable(activity.resources, it) }
    }

    private fun toggleSelection(medium: Medium) {
        // remove returns false when the path was not selected, and then it is added instead.
        if (!selectedPaths.remove(medium.path)) {
            selectedPaths.add(medium.path)
        }
        // Only the toggled item is redrawn; it is found through Medium's equality.
        notifyItemChanged(media.indexOf(medium))
    }

    fun finishActMode() {
        selectedPaths.clear()
        // Every item is redrawn so that all selection overlays are cleared.
        notifyDataSetChanged()
    }

    fun setupZoomListener(zoomListener: MyRecyclerView.MyZoomListener?) = recyclerView.setZoomListener(zoomListener)

    fun updateMedia(newMedia: ArrayList<ThumbnailItem>) {
        // The list is copied shallowly, so later changes to the caller's list don't change the
        // items shown.
        media = newMedia.clone() as ArrayList<ThumbnailItem>
        notifyDataSetChanged()
    }

    fun isASectionTitle(position: Int) = media.getOrNull(position) is ThumbnailSection

    /**
     * Sections and positions out of range give empty bubble text.
     */
    fun getItemBubbleText(position: Int, sorting: Int, dateFormat: String, timeFormat: String) =
        (media.getOrNull(position) as? Medium)?.getBubbleText(sorting, activity, dateFormat, timeFormat) ?: ""

    fun updateAnimateGifs(animateGifs: Boolean) {
        this.animateGifs = animateGifs
    }

    fun updateCropThumbnails(cropThumbnails: Boolean) {
        this.cropThumbnails = cropThumbnails
    }

    fun updateShowFileTypes(showFileTypes: Boolean) {
        this.showFileTypes = showFileTypes
    }

    fun updateTextColor(textColor: Int) {
        this.textColor = textColor
    }

    fun updatePrimaryColor(primaryColor: Int) {
        this.primaryColor = primaryColor
    }

    /**
     * Every assignment, even of an equal value, redraws every item.
     */
    private fun <T> redrawing(initial: T) = Delegates.observable(initial) { _, _, _ -> notifyDataSetChanged() }

    companion object {
        const val ITEM_SECTION = 0
        const val ITEM_MEDIUM_GRID = 1
        const val ITEM_MEDIUM_LIST = 2
    }
}
