/*
 * Builds the list that MediaAdapter shows. Files are gathered, turned into media by toMedium,
 * filtered by type bits, sorted, and then split into day sections unless grouping is off. With
 * showAll, the sorting and grouping settings are looked up under SHOW_ALL instead of the folder.
 * The result reaches callback on the main thread in onPostExecute, unless stopFetching was called,
 * which also ends the file gathering early.
 */
package torvizo.videoedit.photoalbum.asynctasks

import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import torvizo.videoedit.photoalbum.extensions.config
import torvizo.videoedit.photoalbum.extensions.toMedium
import torvizo.videoedit.photoalbum.helpers.GROUP_BY_NONE
import torvizo.videoedit.photoalbum.helpers.SHOW_ALL
import torvizo.videoedit.photoalbum.helpers.SORT_BY_NAME
import torvizo.videoedit.photoalbum.helpers.SORT_BY_SIZE
import torvizo.videoedit.photoalbum.helpers.SORT_DESCENDING
import torvizo.videoedit.photoalbum.helpers.TYPE_GIFS
import torvizo.videoedit.photoalbum.helpers.TYPE_IMAGES
import torvizo.videoedit.photoalbum.helpers.TYPE_VIDEOS
import torvizo.videoedit.photoalbum.models.Medium
import torvizo.videoedit.photoalbum.models.ThumbnailItem
import torvizo.videoedit.photoalbum.models.ThumbnailSection
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Lists the media of the folder at mPath, or with showAll every medium under external storage
 * outside hidden folders, then filters, sorts and groups them off the main thread.
 */
class GetMediaAsynctask(
    val context: Context, val mPath: String, val isPickImage: Boolean = false, val isPickVideo: Boolean = false,
    val showAll: Boolean, val callback: (media: ArrayList<ThumbnailItem>) -> Unit
) : AsyncTask<Void, Void, ArrayList<ThumbnailItem>>() {
    /**
     * This is checked before each file is taken and again before the callback.
     */
    private var shouldStop = false

    override fun doInBackground(vararg params: Void): ArrayList<ThumbnailItem> {
        val config = context.config
        val pathToUse = if (showAll) SHOW_ALL else mPath
        val filter = when {
            // Picking images lets GIFs through too; the filter is a bit set tested with and.
            isPickImage -> TYPE_IMAGES or TYPE_GIFS
            isPickVideo -> TYPE_VIDEOS
            else -> config.filterMedia
        }
        val files = if (showAll) {
            // onEnter skips hidden folders but always enters the storage root itself.
            Environment.getExternalStorageDirectory().walk().onEnter { !it.isHidden || it == Environment.getExternalStorageDirectory() }
        } else {
            // Only the folder's direct children are listed, and an unreadable folder gives no
            // files.
            File(mPath).listFiles()?.asSequence() ?: emptySequence()
        }
        // The sequence is lazy, so a stop ends the gathering at the next file, and the media found
        // so far are still sorted.
        val media = files.takeWhile { !shouldStop }.filter { it.isFile && !it.isHidden }
            .mapNotNull { it.toMedium() }.filter { it.type and filter != 0 }.toMutableList()

        val sorting = config.getFolderSorting(pathToUse)
        val comparator = when {
            // Name takes precedence over size, and modification time is the fallback. Names
            // compare without case.
            sorting and SORT_BY_NAME != 0 -> compareBy<Medium> { it.name.lowercase() }
            sorting and SORT_BY_SIZE != 0 -> compareBy { it.size }
            else -> compareBy { it.modified }
        }
        // SORT_DESCENDING reverses whichever order was chosen.
        media.sortWith(if (sorting and SORT_DESCENDING != 0) comparator.reversed() else comparator)

        // When the GROUP_BY_NONE bit is set, the sorted media come back with no sections.
        if (config.getFolderGrouping(pathToUse) and GROUP_BY_NONE != 0) {
            return ArrayList(media)
        }
        // day sections, each medium numbered within its own
        val dateFormat = SimpleDateFormat(config.dateFormat)
        val grouped = ArrayList<ThumbnailItem>()
        // groupBy gathers each day's media under that day's first appearance. With a name sort, a
        // (day 1), b (day 2), c (day 1) give day 1: a, c, then day 2: b.
        media.groupBy { dateFormat.format(Date(it.modified)) }.forEach { (day, dayMedia) ->
            grouped.add(ThumbnailSection(day))
            // gridPosition restarts at 0 in each section.
            dayMedia.forEachIndexed { index, medium -> medium.gridPosition = index }
            grouped.addAll(dayMedia)
        }
        return grouped
    }

    override fun onPostExecute(media: ArrayList<ThumbnailItem>) {
        if (!shouldStop) {
            callback(media)
        }
    }

    fun stopFetching() {
        shouldStop = true
        // cancel(true) also interrupts the background thread, and a cancelled task does not reach
        // onPostExecute.
        cancel(true)
    }
}
