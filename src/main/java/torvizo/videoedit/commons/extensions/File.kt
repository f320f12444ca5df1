/*
 * Works out the byte size or file count of a file or a whole folder tree by recursion, skipping
 * hidden entries unless countHidden is set.
 */
package torvizo.videoedit.commons.extensions

import android.content.Context
import torvizo.videoedit.commons.models.FileDirItem
import java.io.File

/**
 * A folder whose listFiles gives null, such as one that can't be read, counts as empty.
 */
private fun File.children(countHidden: Boolean) = listFiles()?.filter { countHidden || !it.isHidden } ?: emptyList()

fun File.getProperSize(countHidden: Boolean): Long =
    if (isDirectory) children(countHidden).sumOf { it.getProperSize(countHidden) } else length()

fun File.getFileCount(countHidden: Boolean): Int =
    if (isDirectory) children(countHidden).sumOf { it.getFileCount(countHidden) } else 1

fun File.toFileDirItem(context: Context) = FileDirItem(absolutePath, name, isDirectory)
