/*
 * Runs a callback with whether a storage permission is held, and asks the user first when it is
 * not. handlePermission keeps the callback in actionOnPermission while a request is open.
 * onRequestPermissionsResult then runs it once and clears it, so only the latest request's
 * callback is ever kept.
 */
package torvizo.videoedit.commons.activities

import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import torvizo.videoedit.commons.helpers.PERMISSION_READ_STORAGE

open class BaseSimpleActivity : AppCompatActivity() {
    private var actionOnPermission: ((granted: Boolean) -> Unit)? = null

    fun handlePermission(permissionId: Int, callback: (granted: Boolean) -> Unit) {
        // Any id other than PERMISSION_READ_STORAGE asks for write access instead.
        val permission = if (permissionId == PERMISSION_READ_STORAGE) Manifest.permission.READ_EXTERNAL_STORAGE else Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
        } else {
            actionOnPermission = callback
            ActivityCompat.requestPermissions(this, arrayOf(permission), permissionId)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This runs for any requestCode, and an empty grantResults counts as denied.
        actionOnPermission?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        actionOnPermission = null
    }
}
