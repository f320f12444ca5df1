/*
 * Builds a ViewPager in code over the files beside the given path that toMedium accepts, sorted
 * newest first, and opens it on the given file. Each page's view comes from createMediumView. That
 * view is also the page's key object, which the adapter adds to and removes from the container.
 */
package torvizo.videoedit.photoalbum.activities

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import torvizo.videoedit.photoalbum.R
import torvizo.videoedit.photoalbum.extensions.createMediumView
import torvizo.videoedit.photoalbum.extensions.toMedium
import torvizo.videoedit.photoalbum.helpers.TYPE_VIDEOS
import java.io.File

/** Shows the medium at the extra "path" full screen, and swipes through the other media of its folder, newest first. */
class ViewPagerActivity : SimpleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = intent.getStringExtra("path") ?: return finish()
        // A path with no parent folder, or a folder that can't be listed, gives an empty pager.
        val media = File(path).parentFile?.listFiles()?.mapNotNull { it.toMedium() }?.sortedByDescending { it.modified } ?: emptyList()
        supportActionBar?.hide()
        val viewPager = ViewPager(this)
        // ViewPager needs an id to save and restore its state.
        viewPager.id = R.id.view_pager
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount() = media.size

            // Pages match by identity, because instantiateItem returns the view itself as the key.
            override fun isViewFromObject(view: View, item: Any) = view === item

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val medium = media[position]
                return createMediumView(Uri.fromFile(File(medium.path)), medium.type == TYPE_VIDEOS).also { container.addView(it) }
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
        // indexOfFirst gives -1 when the path is not among the media, for example a file toMedium
        // rejects. ViewPager treats a negative item as the first page.
        viewPager.currentItem = media.indexOfFirst { it.path == path }
        setContentView(viewPager)
    }
}
