/*
 * A favorite file: full path, name, parent folder, optional id.
 */
package torvizo.videoedit.photoalbum.models

data class Favorite(var id: Int?, var fullPath: String, var filename: String, var parentPath: String)
