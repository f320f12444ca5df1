/*
 * Context helpers for the app. They build settings and gallery database objects anew over the
 * application context on each access, update widgets, delete items, and make viewers for one
 * medium. mediaDB and favoritesDB are separate GalleryDatabase objects over the same file.
 * tryDeleteFileDirItem removes the item from disk first and touches the database only when that
 * succeeded.
 */
package torvizo.videoedit.photoalbum.extensions

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import torvizo.videoedit.commons.helpers.ensureBackgroundThread
import torvizo.videoedit.commons.models.FileDirItem
import torvizo.videoedit.photoalbum.databases.GalleryDatabase
import torvizo.videoedit.photoalbum.helpers.Config
import torvizo.videoedit.photoalbum.models.Favorite
import java.io.File

val Context.config get() = Config(applicationContext)

val Context.mediaDB get() = GalleryDatabase(applicationContext)

val Context.favoritesDB get() = GalleryDatabase(applicationContext)

/**
 * The id is null, and a path with no parent gets an empty parent path.
 */
fun Context.getFavoriteFromPath(path: String) = File(path).let { Favorite(null, path, it.name, it.parent ?: "") }

/** Asks this app's home-screen widgets, if it has any, to update. */
fun Context.updateWidgets() {
    val widgetManager = AppWidgetManager.getInstance(this) ?: return
    // Only this package's widget providers are updated.
    widgetManager.installedProviders.filter { it.provider.packageName == packageName }.forEach {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(it.provider)
        // Each broadcast carries every widget id of its provider.
        sendBroadcast(intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetManager.getAppWidgetIds(it.provider)))
    }
}

/** Deletes a file, or a folder when allowed, and then its rows in mediaDB when asked. */
fun Context.tryDeleteFileDirItem(fileDirItem: FileDirItem, allowDeleteFolder: Boolean = false, deleteFromDatabase: Boolean) {
    val file = File(fileDirItem.path)
    // A folder is removed only with allowDeleteFolder. deleteRecursively can remove part of a
    // folder before it reports failure.
    val deleted = if (fileDirItem.isDirectory) allowDeleteFolder && file.deleteRecursively() else file.delete()
    if (deleted && deleteFromDatabase) {
        // The database delete runs on a new thread when called from the main thread.
        ensureBackgroundThread {
            mediaDB.deleteMediumPath(fileDirItem.path)
        }
    }
}

/** A full-size view of an image, or of a video with playback controls. */
fun Context.createMediumView(uri: Uri, isVideo: Boolean) = if (isVideo) {
    VideoView(this).apply {
        // The MediaController gives the video play, pause and seek controls.
        setMediaController(MediaController(context))
        setVideoURI(uri)
    }
} else {
    // The image is decoded at full size on the calling thread.
    ImageView(this).apply { setImageBitmap(contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }) }
}
