/*
 * Shared constants and helpers: an API-level check, and a runner that keeps work off the main
 * thread.
 */
package torvizo.videoedit.commons.helpers

import android.os.Build
import android.os.Looper

const val PERMISSION_READ_STORAGE = 1

fun isNougatPlus() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

fun ensureBackgroundThread(callback: () -> Unit) {
    // Off the main thread, the callback runs at once on the caller's thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Thread { callback() }.start()
    } else {
        callback()
    }
}
