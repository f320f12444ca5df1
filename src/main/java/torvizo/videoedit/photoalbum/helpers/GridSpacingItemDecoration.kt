/*
 * Works out each medium's offsets from its column and row; section titles and positions outside
 * items get none. items is a var so MediaFragment can swap in refreshed media without building a
 * new decoration.
 */
package torvizo.videoedit.photoalbum.helpers

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import torvizo.videoedit.photoalbum.models.Medium
import torvizo.videoedit.photoalbum.models.ThumbnailItem

/**
 * Even spacing between the thumbnails of a grid, and with addSideSpacing along its edges too.
 * With useGridPosition the column comes from the medium's place in its section.
 */
class GridSpacingItemDecoration(
    val spanCount: Int, val spacing: Int, val isScrollingHorizontally: Boolean, val addSideSpacing: Boolean,
    var items: ArrayList<ThumbnailItem>, val useGridPosition: Boolean
) : RecyclerView.ItemDecoration() {

    override fun toString() = "spanCount: $spanCount, spacing: $spacing, isScrollingHorizontally: $isScrollingHorizontally, " +
            "addSideSpacing: $addSideSpacing, useGridPosition: $useGridPosition"

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val medium = items.getOrNull(position) as? Medium ?: return
        val gridPosition = if (useGridPosition) medium.gridPosition else position
        val column = gridPosition % spanCount
        // across the scrolling direction, then before and after the item along it
        val start = if (addSideSpacing) spacing - column * spacing / spanCount else column * spacing / spanCount
        val end = if (addSideSpacing) (column + 1) * spacing / spanCount else spacing - (column + 1) * spacing / spanCount
        // With side spacing, only the first row gets leading space and every row gets trailing
        // space; without it, every row but the first gets leading space.
        val leading = if (addSideSpacing == (gridPosition < spanCount)) spacing else 0
        val trailing = if (addSideSpacing) spacing else 0
        if (isScrollingHorizontally) {
            outRect.set(leading, start, trailing, end)
        } else {
            outRect.set(start, leading, end, trailing)
        }
    }
}
