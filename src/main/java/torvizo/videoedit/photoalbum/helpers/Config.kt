/*
 * Declares the app's settings as pref-delegated properties with their defaults, on top of
 * BaseConfig. useListView is a boolean view onto viewTypeFiles, and the getFolder methods read a
 * per-path key that falls back to the general setting.
 */
package torvizo.videoedit.photoalbum.helpers

import android.content.Context
import torvizo.videoedit.commons.helpers.BaseConfig

class Config(context: Context) : BaseConfig(context) {
    var wereFavoritesMigrated by pref(false)
    var showAll by pref(false)
    /**
     * All three type bits: 1 or 2 or 4 gives 7.
     */
    var filterMedia by pref(defaultFileFilter)
    var temporarilyShowHidden by pref(false)
    var tempSkipDeleteConfirmation by pref(false)
    var tempFolderPath by pref("")
    var useRecycleBin by pref(true)
    var lastBinCheck by pref(0L)
    var animateGifs by pref(false)
    var cropThumbnails by pref(true)
    var scrollHorizontally by pref(false)
    var showThumbnailFileTypes by pref(true)
    var enablePullToRefresh by pref(true)
    var fileRoundedCorners by pref(false)
    var mediaColumnCnt by pref(3)
    var thumbnailSpacing by pref(2)
    var viewTypeFiles by pref(VIEW_TYPE_GRID)
    /**
     * 2 or 1024 gives 1026, newest modification first.
     */
    var sorting by pref(SORT_BY_DATE_MODIFIED or SORT_DESCENDING)
    var groupBy by pref(GROUP_BY_DAY)

    /**
     * Stores nothing itself; false writes VIEW_TYPE_GRID into viewTypeFiles.
     */
    var useListView
        get() = viewTypeFiles == VIEW_TYPE_LIST
        set(useListView) {
            viewTypeFiles = if (useListView) VIEW_TYPE_LIST else VIEW_TYPE_GRID
        }

    // a folder keeps its own value under the folder's path, else takes the general one
    fun getFolderViewType(path: String) = prefs.getInt("viewType$path", viewTypeFiles)

    fun getFolderSorting(path: String) = prefs.getInt("sorting$path", sorting)

    fun getFolderGrouping(path: String) = prefs.getInt("groupBy$path", groupBy)
}
