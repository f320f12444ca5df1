/*
 * Shows one tab's media grid, images or videos depending on the flag that newInstance stores in
 * the arguments. Every resume clears the adapter and calls refreshItems, which stops any running
 * GetMediaAsynctask and starts a new one whose callback is gotMedia. gotMedia toggles the empty
 * placeholder. It then either hands the list to the MediaAdapter already in place or builds the
 * layout manager, spacing decoration and adapter from the current config. Tapping a Medium opens
 * ViewPagerActivity with its path.
 */
package torvizo.videoedit.photoalbum.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import torvizo.videoedit.commons.activities.BaseSimpleActivity
import torvizo.videoedit.commons.extensions.beVisibleIf
import torvizo.videoedit.commons.views.MyGridLayoutManager
import torvizo.videoedit.commons.views.MyRecyclerView
import torvizo.videoedit.photoalbum.R
import torvizo.videoedit.photoalbum.activities.ViewPagerActivity
import torvizo.videoedit.photoalbum.adapters.MediaAdapter
import torvizo.videoedit.photoalbum.asynctasks.GetMediaAsynctask
import torvizo.videoedit.photoalbum.extensions.config
import torvizo.videoedit.photoalbum.helpers.GridSpacingItemDecoration
import torvizo.videoedit.photoalbum.helpers.SHOW_ALL
import torvizo.videoedit.photoalbum.helpers.VIEW_TYPE_GRID
import torvizo.videoedit.photoalbum.models.Medium
import torvizo.videoedit.photoalbum.models.ThumbnailItem
import torvizo.videoedit.photoalbum.models.ThumbnailSection

/** The Photos or Videos tab: every image, or every video, under external storage. */
class MediaFragment : Fragment() {
    private var mCurrAsyncTask: GetMediaAsynctask? = null
    private val isVideos get() = requireArguments().getBoolean(VIDEOS)
    /**
     * Looked up through requireView on each use, so it throws outside the view's lifetime but
     * never holds a view from an earlier onCreateView.
     */
    private val mediaGrid get() = requireView().findViewById<MyRecyclerView>(R.id.media_grid)
    private val refreshLayout get() = requireView().findViewById<SwipeRefreshLayout>(R.id.media_refresh_layout)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.media_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        refreshLayout.setOnRefreshListener { refreshItems() }
    }

    override fun onResume() {
        super.onResume()
        // Read on each resume, so a change made in SettingsFragment applies when the tab comes
        // back.
        refreshLayout.isEnabled = requireContext().config.enablePullToRefresh
        // With no adapter, gotMedia takes the full setup path, so columns, orientation and spacing
        // follow the current config instead of only the media being swapped.
        mediaGrid.adapter = null
        refreshItems()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // gotMedia reaches the view through requireView, which throws once the view is gone, so
        // the running fetch is stopped here.
        mCurrAsyncTask?.stopFetching()
    }

    fun refreshItems() {
        mCurrAsyncTask?.stopFetching()
        mCurrAsyncTask = GetMediaAsynctask(requireContext().applicationContext, "", !isVideos, isVideos, true) { gotMedia(it) }
        mCurrAsyncTask!!.execute()
    }

    private fun gotMedia(media: ArrayList<ThumbnailItem>) {
        refreshLayout.isRefreshing = false
        requireView().findViewById<View>(R.id.media_empty_text_placeholder).beVisibleIf(media.isEmpty())
        mediaGrid.beVisibleIf(media.isNotEmpty())
        (mediaGrid.adapter as? MediaAdapter)?.let {
            // the spacing follows the refreshed media too
            if (mediaGrid.itemDecorationCount > 0) {
                (mediaGrid.getItemDecorationAt(0) as GridSpacingItemDecoration).items = media
            }
            // Only a pull-to-refresh while the grid is shown gets here, since onResume clears the
            // adapter; the early return skips the layout setup.
            return it.updateMedia(media)
        }

        val config = requireContext().config
        val isGrid = config.getFolderViewType(SHOW_ALL) == VIEW_TYPE_GRID
        val layoutManager = mediaGrid.layoutManager as MyGridLayoutManager
        layoutManager.orientation = if (isGrid && config.scrollHorizontally) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
        // A list uses one span; with mediaColumnCnt 3 a grid has 3 spans, and a section title then
        // takes all 3.
        layoutManager.spanCount = if (isGrid) config.mediaColumnCnt else 1
        // section titles span the whole row
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) =
                if ((mediaGrid.adapter as? MediaAdapter)?.isASectionTitle(position) == true) layoutManager.spanCount else 1
        }
        // Every setup adds a new decoration, so old ones are removed first to keep the spacing
        // from stacking.
        while (mediaGrid.itemDecorationCount > 0) {
            mediaGrid.removeItemDecorationAt(0)
        }
        if (isGrid) {
            // The decoration counts columns by place in section when the list starts with a
            // ThumbnailSection, and rounded corners switch on its side spacing.
            mediaGrid.addItemDecoration(GridSpacingItemDecoration(layoutManager.spanCount, config.thumbnailSpacing,
                config.scrollHorizontally, config.fileRoundedCorners, media, media.firstOrNull() is ThumbnailSection))
        }
        mediaGrid.adapter = MediaAdapter(activity as BaseSimpleActivity, media, null, false, true, false, SHOW_ALL, mediaGrid) {
            if (it is Medium) {
                startActivity(Intent(requireContext(), ViewPagerActivity::class.java).putExtra("path", it.path))
            }
        }
    }

    companion object {
        private const val VIDEOS = "videos"

        fun newInstance(videos: Boolean) = MediaFragment().apply { arguments = Bundle().apply { putBoolean(VIDEOS, videos) } }
    }
}
