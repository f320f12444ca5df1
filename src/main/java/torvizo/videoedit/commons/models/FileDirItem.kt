/*
 * A path with its name and whether it is a folder.
 */
package torvizo.videoedit.commons.models

data class FileDirItem(val path: String, val name: String, val isDirectory: Boolean)
