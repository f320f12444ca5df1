/*
 * Shared codes: type bits that combine into a filter, sort, grouping and view-type values, and the
 * extension tables behind getMediumType.
 */
package torvizo.videoedit.photoalbum.helpers

const val SHOW_ALL = "show_all"

// media types, the bits of filterMedia
const val TYPE_IMAGES = 1
const val TYPE_VIDEOS = 2
const val TYPE_GIFS = 4
const val defaultFileFilter = TYPE_IMAGES or TYPE_VIDEOS or TYPE_GIFS

const val SORT_BY_NAME = 1
const val SORT_BY_DATE_MODIFIED = 2
const val SORT_BY_SIZE = 4
/**
 * Far above the sort field bits, so it can be ORed onto any of them.
 */
const val SORT_DESCENDING = 1024

const val GROUP_BY_NONE = 1
const val GROUP_BY_DAY = 2

const val VIEW_TYPE_GRID = 1
const val VIEW_TYPE_LIST = 2

/**
 * Matched after lowercasing, so IMG.JPG counts as an image.
 */
private val photoExtensions = arrayOf("jpg", "jpeg", "png", "webp", "bmp", "heic")
private val videoExtensions = arrayOf("mp4", "mkv", "webm", "3gp", "mov", "avi")

/** The media type of a file by its extension, or null for a file that is no medium. */
fun getMediumType(path: String) = when (path.substringAfterLast('.').lowercase()) {
    in photoExtensions -> TYPE_IMAGES
    in videoExtensions -> TYPE_VIDEOS
    "gif" -> TYPE_GIFS
    else -> null
}
