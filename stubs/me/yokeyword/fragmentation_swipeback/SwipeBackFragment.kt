// Stand-in for me.yokeyword.fragmentation_swipeback.SwipeBackFragment (Fragmentation's swipe-back
// module, which no registry here serves). Not the library: a drag that starts at the left edge
// slides the screen to the right while the screen below moves in behind it; let go past a third
// of the width, the fragment pops, else it slides back. A root fragment has nothing to go back to.
package me.yokeyword.fragmentation_swipeback

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import me.yokeyword.fragmentation.SupportFragment
import kotlin.math.abs

open class SwipeBackFragment : SupportFragment() {

    private var parallaxOffset = 0.33f

    /** How far left the screen below starts, as a fraction of the width, when a drag begins. */
    fun setParallaxOffset(offset: Float) {
        parallaxOffset = offset
    }

    fun attachToSwipeBack(view: View): View = SwipeBackLayout(view.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(view)
    }

    private inner class SwipeBackLayout(context: Context) : FrameLayout(context) {
        private val edge = 20 * resources.displayMetrics.density
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var below: View? = null // set while a touch that began at the edge may become a drag
        private var dragging = false

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            track(ev)
            return dragging
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            val mine = below != null
            track(ev)
            return mine
        }

        private fun track(ev: MotionEvent) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.x
                    downY = ev.y
                    dragging = false
                    below = if (ev.x < edge) belowView() else null
                }
                MotionEvent.ACTION_MOVE -> below?.let {
                    val dx = ev.x - downX
                    if (!dragging && dx > slop && dx > abs(ev.y - downY)) {
                        dragging = true
                        parent.requestDisallowInterceptTouchEvent(true)
                        it.visibility = VISIBLE
                    }
                    if (dragging) slide(dx.coerceIn(0f, width.toFloat()))
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) release()
                    dragging = false
                    below = null
                }
            }
        }

        /** The view of the fragment under this one, if this one is the top of a stack of two or more. */
        private fun belowView(): View? {
            val stack = _mActivity.stack()
            val index = stack.indexOf(this@SwipeBackFragment)
            return if (index > 0 && index == stack.lastIndex) stack[index - 1].view else null
        }

        private fun slide(x: Float) {
            getChildAt(0).translationX = x
            below?.translationX = -parallaxOffset * (width - x)
        }

        private fun release() {
            val content = getChildAt(0)
            val under = below
            val out = content.translationX > width / 3f
            content.animate().translationX(if (out) width.toFloat() else 0f).setDuration(200)
                .setUpdateListener { under?.translationX = -parallaxOffset * (width - content.translationX) }
                .withEndAction {
                    under?.translationX = 0f
                    if (out) {
                        pop()
                    } else {
                        under?.visibility = GONE
                    }
                }
        }
    }
}
