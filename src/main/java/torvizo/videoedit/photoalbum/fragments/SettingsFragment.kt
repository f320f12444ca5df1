/*
 * Builds the settings screen in code: a ScrollView around a vertical list holding one SwitchCompat
 * per pair of label string and Config property. Each switch starts from the property's value and
 * writes every toggle straight back, so the media tabs pick it up when they next resume.
 */
package torvizo.videoedit.photoalbum.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import torvizo.videoedit.photoalbum.R
import torvizo.videoedit.photoalbum.extensions.config

/** A switch for each setting that the media screens follow. */
class SettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val config = context.config
        // Bound property references let one loop read and write any boolean setting; list order is
        // screen order, and a new setting needs only a new pair.
        val settings = listOf(
            R.string.use_recycle_bin to config::useRecycleBin,
            R.string.scroll_horizontally to config::scrollHorizontally,
            R.string.crop_thumbnails to config::cropThumbnails,
            R.string.show_file_types to config::showThumbnailFileTypes,
            R.string.animate_gifs to config::animateGifs,
            R.string.rounded_corners to config::fileRoundedCorners,
            R.string.pull_to_refresh to config::enablePullToRefresh,
            R.string.list_view to config::useListView,
        )
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val padding = resources.getDimensionPixelSize(R.dimen.small_margin) * 2
        settings.forEach { (label, setting) ->
            list.addView(SwitchCompat(context).apply {
                setText(label)
                setPadding(padding, padding, padding, padding)
                // Set before the listener is attached, so showing the current value writes nothing
                // back.
                isChecked = setting.get()
                setOnCheckedChangeListener { _, isChecked -> setting.set(isChecked) }
            })
        }
        return ScrollView(context).apply { addView(list) }
    }
}
