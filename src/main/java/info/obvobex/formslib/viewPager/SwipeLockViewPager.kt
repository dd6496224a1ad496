/*
 * A ViewPager whose user swiping can be switched off and on, and whose page scrolls run through a
 * decelerating scroller with a fixed duration. One flag gates both touch entry points, so page
 * changes made from code still scroll. Each constructor swaps in the scroller by reflection.
 */
package info.obvobex.formslib.viewPager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

import androidx.viewpager.widget.ViewPager

class SwipeLockViewPager : ViewPager {

    constructor(context: Context) : super(context) {
        setMyScroller()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setMyScroller()
    }

    private var swipeEnabled = true

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // When the flag is false neither method reaches ViewPager, so touches are neither
        // intercepted nor consumed and pass on to children or parents.
        return this.swipeEnabled && super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return this.swipeEnabled && super.onTouchEvent(event)
    }

    fun lockSwipe() {
        this.swipeEnabled = false
    }

    fun unlockSwipe() {
        this.swipeEnabled = true
    }

    fun enableSwipe(enabled:Boolean) {
        this.swipeEnabled=enabled
    }

    /**
     * Reflection replaces ViewPager's private mScroller; if the field can't be found or set, the
     * trace is printed and the default scroller stays.
     */
    private fun setMyScroller() {
        try {
            val viewpager = ViewPager::class.java
            val scroller = viewpager.getDeclaredField("mScroller")
            scroller.isAccessible = true
            scroller.set(this, MyScroller(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    inner class MyScroller(context: Context)
        : Scroller(context, DecelerateInterpolator()) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // The requested duration is ignored, so each scroll ViewPager starts takes 350 ms.
            super.startScroll(startX, startY, dx, dy, 350)
        }
    }
}
