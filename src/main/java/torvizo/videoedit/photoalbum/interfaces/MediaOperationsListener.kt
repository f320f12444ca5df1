/*
 * Four callbacks for an implementer: reload, delete the given items, take selected paths, and
 * update the grid decoration for new media.
 */
package torvizo.videoedit.photoalbum.interfaces

import torvizo.videoedit.commons.models.FileDirItem
import torvizo.videoedit.photoalbum.models.ThumbnailItem

interface MediaOperationsListener {
    fun refreshItems()

    fun tryDeleteFiles(fileDirItems: ArrayList<FileDirItem>)

    fun selectedPaths(paths: ArrayList<String>)

    fun updateMediaGridDecoration(media: ArrayList<ThumbnailItem>)
}
