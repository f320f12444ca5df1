/*
 * Adds MediaStore watching to BaseSimpleActivity. After registerFileUpdateListener, any change to
 * images or videos on external storage refreshes each fragment that is a MediaFragment or a
 * MediaOperationsListener. One observer serves both URIs, so a single unregisterFileUpdateListener
 * removes both. The main-looper Handler makes onChange run on the main thread.
 */
package torvizo.videoedit.photoalbum.activities

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import torvizo.videoedit.commons.activities.BaseSimpleActivity
import torvizo.videoedit.photoalbum.fragments.MediaFragment
import torvizo.videoedit.photoalbum.interfaces.MediaOperationsListener

open class SimpleActivity : BaseSimpleActivity() {

    // a change in MediaStore refreshes the media screens
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            supportFragmentManager.fragments.forEach {
                (it as? MediaFragment)?.refreshItems() ?: (it as? MediaOperationsListener)?.refreshItems()
            }
        }
    }

    fun registerFileUpdateListener() {
        // Passing true also reports changes to URIs beneath these.
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
        contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer)
    }

    fun unregisterFileUpdateListener() = contentResolver.unregisterContentObserver(observer)
}
