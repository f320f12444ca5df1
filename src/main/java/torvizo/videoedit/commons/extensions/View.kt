/*
 * Visibility helpers; hiding uses GONE, so a hidden view takes no room in the layout.
 */
package torvizo.videoedit.commons.extensions

import android.view.View

fun View.beVisibleIf(beVisible: Boolean) {
    visibility = if (beVisible) View.VISIBLE else View.GONE
}

fun View.beGoneIf(beGone: Boolean) = beVisibleIf(!beGone)

fun View.isVisible() = visibility == View.VISIBLE

fun View.isGone() = visibility == View.GONE
