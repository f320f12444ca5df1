/*
 * Keeps the handle in step with the list's scroll offset and turns drags on the handle strip into
 * list scrolls. Nothing works until setViews attaches scrollListener and places the handle and
 * bubble at the end edge. The owner must set contentWidth or contentHeight, because the scroll
 * range is that size minus the list's size. The offsets are built from onScrolled deltas or set
 * through setScrollToX and setScrollToY. A drag maps the touch along the view to a scroll target
 * and to an item index for callback, which can fill the bubble through updateBubbleText.
 */
package torvizo.videoedit.commons.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import torvizo.videoedit.commons.extensions.baseConfig

/**
 * A handle along the list's edge that follows its scrolling and, dragged, scrolls it, showing a
 * bubble with the text of the item it reaches. It lies over the list and takes only touches on
 * its own strip.
 */
class FastScroller(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    var isHorizontal = false
    /**
     * This is 12dp in pixels. The handle is this thick and four times as long, so at density 2 it
     * is 24 by 96 px.
     */
    private val thickness = (12 * resources.displayMetrics.density).toInt()
    private val length = 4 * thickness
    private val handle = View(context)
    private val bubble = TextView(context)
    private var recyclerView: RecyclerView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Holds swipeRefreshLayout's enabled state from before a drag, so it can be restored when the
     * drag ends.
     */
    private var swipeWasEnabled = false
    private var callback: ((Int) -> Unit)? = null
    private var contentWidth = 0
    private var contentHeight = 0
    private var currScrollX = 0
    private var currScrollY = 0

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // The offsets are sums of the deltas since they were last set through setScrollToX or
            // setScrollToY.
            currScrollX += dx
            currScrollY += dy
            updateHandlePosition()
        }
    }

    init {
        bubble.setPadding(thickness, thickness / 2, thickness, thickness / 2)
        // INVISIBLE, unlike GONE, keeps the bubble measured and laid out while hidden.
        bubble.visibility = View.INVISIBLE
        addView(bubble)
        addView(handle)
        // Colours come from the settings at creation; updatePrimaryColor and updateBubbleColors
        // change them later.
        updatePrimaryColor(context.baseConfig.primaryColor)
        updateBubbleColors()
    }

    fun setViews(recyclerView: RecyclerView, swipeRefreshLayout: SwipeRefreshLayout? = null, callback: ((Int) -> Unit)? = null) {
        this.recyclerView = recyclerView
        this.swipeRefreshLayout = swipeRefreshLayout
        this.callback = callback
        // Removing the listener first keeps a repeated setViews from adding it twice.
        recyclerView.removeOnScrollListener(scrollListener)
        recyclerView.addOnScrollListener(scrollListener)
        val end = if (isHorizontal) Gravity.BOTTOM else Gravity.END
        handle.layoutParams = if (isHorizontal) LayoutParams(length, thickness, end) else LayoutParams(thickness, length, end)
        bubble.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, end).apply {
            // The bubble sits two thicknesses in from the edge, clear of the handle strip.
            if (isHorizontal) bottomMargin = 2 * thickness else marginEnd = 2 * thickness
        }
        updateHandlePosition()
    }

    fun setContentWidth(width: Int) {
        contentWidth = width
    }

    fun setContentHeight(height: Int) {
        contentHeight = height
    }

    fun setScrollToX(x: Int) {
        currScrollX = x
        updateHandlePosition()
    }

    fun setScrollToY(y: Int) {
        currScrollY = y
        updateHandlePosition()
    }

    fun updateBubbleText(text: String) {
        bubble.text = text
    }

    fun updatePrimaryColor(color: Int) {
        handle.setBackgroundColor(color)
    }

    fun updateBubbleColors() {
        bubble.setBackgroundColor(context.baseConfig.primaryColor)
        bubble.setTextColor(Color.WHITE)
    }

    // how far the list can scroll along this scroller's axis
    private fun scrollRange(): Int {
        val list = recyclerView ?: return 0
        // Example: a content height of 5000 and a list height of 1000 give a range of 4000.
        // Content no bigger than the list gives zero or less.
        return if (isHorizontal) contentWidth - list.width else contentHeight - list.height
    }

    private fun updateHandlePosition() {
        val range = scrollRange()
        // This is the share of the range already scrolled, clamped to 0..1. For example, 1000 of
        // 4000 gives 0.25. With no range, the handle stays at the start.
        val fraction = if (range > 0) ((if (isHorizontal) currScrollX else currScrollY).toFloat() / range).coerceIn(0f, 1f) else 0f
        if (isHorizontal) {
            handle.x = fraction * (width - length)
            bubble.x = handle.x
        } else {
            // The handle travels over the view's height less its own length. With a height of 1000
            // and a length of 96, a fraction of 0.25 puts its top at 0.25 × 904 = 226.
            handle.y = fraction * (height - length)
            // The bubble stays level with the handle.
            bubble.y = handle.y
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val list = recyclerView ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A drag starts only with a down within two thicknesses of the end edge on a list
                // that can scroll. Returning false passes the touch on to the views beneath.
                val onStrip = if (isHorizontal) event.y >= height - 2 * thickness else event.x >= width - 2 * thickness
                if (!onStrip || scrollRange() <= 0) {
                    return false
                }
                // Swipe-to-refresh is off during the drag and set back to its earlier state on up
                // or cancel.
                swipeWasEnabled = swipeRefreshLayout?.isEnabled == true
                swipeRefreshLayout?.isEnabled = false
                bubble.visibility = View.VISIBLE
                dragTo(list, event)
            }
            MotionEvent.ACTION_MOVE -> dragTo(list, event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                bubble.visibility = View.INVISIBLE
                swipeRefreshLayout?.isEnabled = swipeWasEnabled
            }
        }
        // Returning true after the down makes the following moves and the up come to this view.
        return true
    }

    private fun dragTo(list: RecyclerView, event: MotionEvent) {
        // The fraction comes from the touch's position over the whole view, not just the handle's
        // travel.
        val fraction = (if (isHorizontal) event.x / width else event.y / height).coerceIn(0f, 1f)
        // With a range of 4000, a touch halfway down targets offset 2000. scrollBy moves by the
        // difference from the tracked offset.
        val target = (fraction * scrollRange()).toInt()
        if (isHorizontal) list.scrollBy(target - currScrollX, 0) else list.scrollBy(0, target - currScrollY)
        val itemCount = list.adapter?.itemCount ?: 0
        if (itemCount > 0) {
            // The fraction also picks an item index: 0.5 of 101 items gives index 50. Every
            // adapter item counts, whatever its kind.
            callback?.invoke(((itemCount - 1) * fraction).toInt())
        }
    }
}
