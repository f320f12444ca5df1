/*
 * A grid row holding only a section's title text.
 */
package torvizo.videoedit.photoalbum.models

data class ThumbnailSection(val title: String) : ThumbnailItem()
