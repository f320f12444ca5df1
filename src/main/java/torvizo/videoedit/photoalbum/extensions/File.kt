package torvizo.videoedit.photoalbum.extensions

import torvizo.videoedit.photoalbum.helpers.getMediumType
import torvizo.videoedit.photoalbum.models.Medium
import java.io.File

/** The file as a Medium, or null when it is no image or video. */
fun File.toMedium() = getMediumType(path)?.let { Medium(null, name, path, parent ?: "", lastModified(), length(), it) }
