/*
 * Every touch goes to a ScaleGestureDetector before normal dispatch, so a pinch reaches
 * zoomListener while scrolling still gets the same events. Each zoom step fires when the scale
 * since the last step passes 1.25 or falls under 0.8.
 */
package torvizo.videoedit.commons.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.recyclerview.widget.RecyclerView

/** A RecyclerView whose pinch zooms: spreading the fingers zooms in, pinching them zooms out. */
class MyRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {
    private var zoomListener: MyZoomListener? = null

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // returning false keeps the scale measured from the last zoom step
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // With no listener nothing zooms, and the scale keeps building from the gesture's
            // start.
            val listener = zoomListener ?: return false
            when {
                // Example: fingers spreading from 100 to 130 px apart give 1.3, which is one
                // zoomIn. The next step is then measured from 130.
                detector.scaleFactor > 1.25f -> listener.zoomIn()
                detector.scaleFactor < 0.8f -> listener.zoomOut()
                else -> return false
            }
            return true
        }
    })

    fun setZoomListener(zoomListener: MyZoomListener?) {
        this.zoomListener = zoomListener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector sees every event, even those a child or the list itself goes on to consume.
        scaleDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    interface MyZoomListener {
        fun zoomIn()

        fun zoomOut()
    }
}
