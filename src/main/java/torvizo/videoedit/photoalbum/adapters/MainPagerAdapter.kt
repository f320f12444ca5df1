/*
 * Maps the list of main screens to fragments: photos and videos each get a MediaFragment (flagged
 * true for videos), and the vault and settings get their own fragments.
 */
package torvizo.videoedit.photoalbum.adapters

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import torvizo.videoedit.photoalbum.fragments.MediaFragment
import torvizo.videoedit.photoalbum.fragments.SettingsFragment
import torvizo.videoedit.photoalbum.fragments.VaultMediaFragment
import torvizo.videoedit.photoalbum.models.MainScreen

/** A fragment for each main screen; only the one on screen is resumed. */
class MainPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * getItem reads this by position, so it must hold at least as many entries as getCount
     * reports.
     */
    var items = ArrayList<MainScreen>()

    override fun getCount() = items.size

    /**
     * FragmentPagerAdapter calls this only when it has no fragment yet for the position, so a new
     * fragment is made each time it is called.
     */
    override fun getItem(position: Int) = when (items[position]) {
        MainScreen.PHOTOS -> MediaFragment.newInstance(false)
        MainScreen.VIDEOS -> MediaFragment.newInstance(true)
        MainScreen.VAULT -> VaultMediaFragment()
        MainScreen.SETTINGS -> SettingsFragment()
    }
}
