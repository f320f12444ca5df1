/*
 * A media file's stored fields; because it extends ThumbnailItem, it also serves as a grid row.
 */
package torvizo.videoedit.photoalbum.models

import android.text.format.Formatter
import torvizo.videoedit.photoalbum.helpers.SORT_BY_NAME
import torvizo.videoedit.photoalbum.helpers.SORT_BY_SIZE
import torvizo.videoedit.photoalbum.helpers.TYPE_IMAGES
import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date

data class Medium(
    var id: Long? = null,
    var name: String = "",
    var path: String = "",
    var parentPath: String = "",
    var modified: Long = 0,
    var size: Long = 0,
    var type: Int = TYPE_IMAGES,
    var isFavorite: Boolean = false,
    var deletedTS: Long = 0,
    // the place in its section, which the grid's columns follow
    var gridPosition: Int = 0
) : ThumbnailItem() {

    /**
     * Checks the name bit first, then the size bit; any other sorting, such as the default 1026,
     * shows the modification time in the given date and time formats.
     */
    fun getBubbleText(sorting: Int, context: Context, dateFormat: String, timeFormat: String): String = when {
        sorting and SORT_BY_NAME != 0 -> name
        sorting and SORT_BY_SIZE != 0 -> Formatter.formatShortFileSize(context, size)
        else -> SimpleDateFormat("$dateFormat $timeFormat").format(Date(modified))
    }
}
