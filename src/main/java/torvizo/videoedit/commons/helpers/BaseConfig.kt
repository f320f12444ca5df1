/*
 * Properties made by pref read from and write to the private preferences file "Prefs". A read
 * returns the stored value, or the default when the key is absent. A write picks the typed put by
 * the runtime type of the value.
 */
package torvizo.videoedit.commons.helpers

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The settings, each kept in the preferences under its property's name. */
open class BaseConfig(val context: Context) {
    protected val prefs: SharedPreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE)

    var appRunCount by pref(0)
    var textColor by pref(Color.DKGRAY)
    var primaryColor by pref(Color.rgb(0x1E, 0x88, 0xE5))
    var dateFormat by pref("dd.MM.yyyy")
    var use24HourFormat by pref(true)

    protected fun <T> pref(default: T) = object : ReadWriteProperty<BaseConfig, T> {
        // The stored value is cast unchecked to the property's type, so a value of another type
        // under the same name fails only where it is used.
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: BaseConfig, property: KProperty<*>) = (prefs.all[property.name] ?: default) as T

        // Any type other than Int, Long and Boolean is stored as its toString().
        override fun setValue(thisRef: BaseConfig, property: KProperty<*>, value: T) {
            // apply() saves in memory at once and writes to disk in the background.
            prefs.edit().apply {
                when (value) {
                    is Int -> putInt(property.name, value)
                    is Long -> putLong(property.name, value)
                    is Boolean -> putBoolean(property.name, value)
                    else -> putString(property.name, value.toString())
                }
            }.apply()
        }
    }
}
