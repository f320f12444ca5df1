package torvizo.videoedit.photoalbum.models

/** A row of a media grid: a Medium or a ThumbnailSection title. */
abstract class ThumbnailItem
