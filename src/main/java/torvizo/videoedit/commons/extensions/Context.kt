/*
 * Small Context helpers: settings through a new BaseConfig on each access, toasts, a file-exists
 * check, and a colour and clock format read from those settings.
 */
package torvizo.videoedit.commons.extensions

import android.content.Context
import android.widget.Toast
import torvizo.videoedit.commons.helpers.BaseConfig
import java.io.File

val Context.baseConfig get() = BaseConfig(this)

fun Context.appLaunched(appId: String) {
    // Only the run count changes; appId is not read.
    baseConfig.appRunCount++
}

fun Context.toast(id: Int, length: Int = Toast.LENGTH_SHORT) = toast(getString(id), length)

fun Context.toast(msg: String, length: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, msg, length).show()

fun Context.getDoesFilePathExist(path: String) = File(path).exists()

fun Context.getAdjustedPrimaryColor() = baseConfig.primaryColor

/**
 * The 12-hour pattern adds the AM/PM marker.
 */
fun Context.getTimeFormat() = if (baseConfig.use24HourFormat) "HH:mm" else "hh:mm a"
