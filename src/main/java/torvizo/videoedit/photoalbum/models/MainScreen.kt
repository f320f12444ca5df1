/*
 * Pairs each bottom-navigation item with its title string, in tab order; getMainScreenForMenuItem
 * maps an item id back, or gives null for any other id.
 */
package torvizo.videoedit.photoalbum.models

import torvizo.videoedit.photoalbum.R

enum class MainScreen(val menuItemId: Int, val titleStringId: Int) {
    PHOTOS(R.id.bottom_navigation_photos, R.string.photos),
    VIDEOS(R.id.bottom_navigation_videos, R.string.videos),
    VAULT(R.id.bottom_navigation_vault, R.string.vault),
    SETTINGS(R.id.bottom_navigation_settings, R.string.settings),
}

fun getMainScreenForMenuItem(menuItemId: Int) = MainScreen.values().firstOrNull { it.menuItemId == menuItemId }
