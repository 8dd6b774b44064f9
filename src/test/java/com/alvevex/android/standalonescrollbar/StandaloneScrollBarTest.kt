/*
 * Runs the bar under Robolectric beside a real ScrollView or HorizontalScrollView, checking thumb
 * size and position, dragging, track presses, touch slop, hiding and tinting against hand-worked
 * numbers. show builds a fresh activity for each case and drains the main looper, so layouts
 * requested by scroll and property changes have run before each check. touch sends events in the
 * bar's own coordinates through the root view, so they take the normal dispatch path. Most tests
 * repeat across orientation, RTL or both.
 */
package com.alvevex.android.standalonescrollbar

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's ScrollableView, for its HorizontalScrollView or for a ScrollView. */
class FrameworkScrollableView(private val view: FrameLayout, private val vertical: Boolean) : ScrollableView {
    override val viewWidth get() = view.width
    override val viewHeight get() = view.height
    override val scrollRange get() = view.getChildAt(0).run { if (vertical) height else width }
    override val scrollOffset get() = if (vertical) view.scrollY else view.scrollX
    override fun scrollTo(scrollOffset: Int) = if (vertical) view.scrollTo(0, scrollOffset) else view.scrollTo(scrollOffset, 0)
    override fun addOnScrollChangedListener(listener: () -> Unit) {
        // A scroll alone calls the listener, and a layout change such as resizing the content also
        // calls it, so both move the thumb.
        view.setOnScrollChangeListener { _, _, _, _, _ -> listener() }
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> listener() }
    }
}

@RunWith(RobolectricTestRunner::class)
class StandaloneScrollBarTest {
    private lateinit var root: LinearLayout
    private lateinit var scrollView: FrameLayout
    private lateinit var bar: StandaloneScrollBar

    // A 300px view over 1200px of content and, beside it, a 300px bar padded 8px at each end, joined
    // as the README joins them: the largest scroll is 900, the track 284 long, a 40px thumb's range 244.
    private fun show(vertical: Boolean = false, rtl: Boolean = false, setUp: StandaloneScrollBar.() -> Unit = {}) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The content is an empty View, sized only through its minimum width and height in
        // resizeContent.
        scrollView = if (vertical) ScrollView(activity) else HorizontalScrollView(activity)
        scrollView.addView(View(activity))
        resizeContent(1200)
        bar = StandaloneScrollBar(activity).apply {
            if (vertical) orientation = StandaloneScrollBar.VERTICAL
            if (vertical) setPadding(0, 8, 0, 8) else setPadding(8, 0, 8, 0)
            scrollableView = FrameworkScrollableView(scrollView, vertical)
            setUp()
        }
        root = LinearLayout(activity).apply {
            orientation = if (vertical) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
            addView(scrollView, LayoutParams(300, 300))
            addView(bar, if (vertical) LayoutParams(20, 300) else LayoutParams(300, 20))
        }
        activity.setContentView(root)
        // Drains the requests posted from listeners that fire mid-layout, so the first checks see
        // the final thumb.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The bar's left and top are added so x and y count from the bar's own corner, with y = 10
     * being the middle of a 20px bar.
     */
    private fun touch(action: Int, x: Float, y: Float = 10f): Boolean =
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.left + x, bar.top + y, 0)).also { idle() }

    private fun resizeContent(length: Int) {
        // Both minimums are set so the same call serves either orientation.
        scrollView.getChildAt(0).minimumWidth = length
        scrollView.getChildAt(0).minimumHeight = length
        idle()
    }

    @Test
    fun horizontalThumbFollowsTheScrollMirroredInRtl() {
        for (rtl in listOf(false, true)) {
            show(rtl = rtl) { autoThumbLength = true }
            // 300 of 1200 shown: a quarter of the track; the view starts at the content's start
            assertEquals(71, bar.thumbView.width)
            // An auto thumb of 71 leaves a range of 213. In RTL a scroll of 0 is 900 from the
            // start, which gives offset 213 and left 8 + 213 = 221.
            assertEquals(if (rtl) 221 else 8, bar.thumbView.left)
            scrollView.scrollTo(225, 0)
            idle()
            // In LTR, round(225 × 213 / 900) = 53 and 8 + 53 = 61. In RTL, 675 from the start maps
            // to 160, and 284 − 71 − 160 + 8 = 61 as well.
            assertEquals(61, bar.thumbView.left)
            resizeContent(600)
            // A content length of 600 gives 300 / 600 × 284 = 142.
            assertEquals(142, bar.thumbView.width)
        }
    }

    @Test
    fun verticalThumbFollowsTheScrollUnmirrored() {
        // RTL is set to show that a vertical bar does not mirror, since its top stays at 8.
        show(vertical = true, rtl = true) { autoThumbLength = true }
        assertEquals(71, bar.thumbView.height)
        assertEquals(8, bar.thumbView.top)
        scrollView.scrollTo(0, 225)
        idle()
        assertEquals(61, bar.thumbView.top)
        resizeContent(600)
        assertEquals(142, bar.thumbView.height)
    }

    @Test
    fun draggingTheThumbScrollsTheViewWithinItsRange() {
        show()
        // The press at 28 is on the 8..48 thumb, so it is kept.
        assertTrue(touch(ACTION_DOWN, 28f))
        touch(ACTION_MOVE, 78f)
        // A 50px move gives round(50 × 900 / 244) = 184, and the thumb rounds back to offset 50,
        // which is left 58.
        assertEquals(184, scrollView.scrollX)
        assertEquals(58, bar.thumbView.left)
        touch(ACTION_MOVE, 1000f)
        assertEquals(900, scrollView.scrollX)
        // The move past the end clamps the scroll to 900, so the thumb rests at 8 + 244 = 252.
        assertEquals(252, bar.thumbView.left)
        touch(ACTION_MOVE, -500f)
        assertEquals(0, scrollView.scrollX)
        // Releasing returns false, and dragging stops.
        assertFalse(touch(ACTION_UP, -500f))
        assertFalse(bar.isDragging)

        show(rtl = true)
        // In RTL the thumb starts at the right, spanning 252..292.
        assertTrue(touch(ACTION_DOWN, 272f))
        touch(ACTION_MOVE, 222f)
        // Moving 50px left is 50 from the start, which mirrors the 184 to 900 − 184 = 716.
        assertEquals(900 - 184, scrollView.scrollX)
        assertEquals(202, bar.thumbView.left)
        assertFalse(touch(ACTION_CANCEL, 222f))
        assertFalse(bar.isDragging)

        show(vertical = true, rtl = true)
        assertTrue(touch(ACTION_DOWN, 10f, 28f))
        touch(ACTION_MOVE, 10f, 78f)
        assertEquals(184, scrollView.scrollY)
        assertEquals(58, bar.thumbView.top)
    }

    @Test
    fun pressingTheTrackJumpsTheThumbUnderTheFingerAndDragsOn() {
        for (rtl in listOf(false, true)) {
            show(rtl = rtl)
            assertTrue(touch(ACTION_DOWN, 100f))
            // A press on the track centres the 40px thumb under the finger, so 100 − 20 = 80 in
            // both directions.
            assertEquals(80, bar.thumbView.left)
            touch(ACTION_MOVE, 110f)
            // After the jump, the same press drags, and the thumb follows the finger one-for-one.
            assertEquals(90, bar.thumbView.left)
        }
        show(vertical = true)
        assertTrue(touch(ACTION_DOWN, 10f, 100f))
        assertEquals(80, bar.thumbView.top)
    }

    @Test
    fun withTheTrackHiddenAPressOffTheThumbDragsOnlyPastTouchSlop() {
        show { showTrack = false }
        assertFalse(bar.isTrackViewShowing)
        assertTrue(bar.isThumbViewShowing)
        // The thumb spans 8..48, its touch target 4..52.
        assertTrue(touch(ACTION_DOWN, 52f))
        assertTrue(bar.isDragging)
        touch(ACTION_UP, 52f)

        val slop = ViewConfiguration.get(bar.context).scaledTouchSlop
        touch(ACTION_DOWN, 150f)
        // Movement across the bar's axis, even beyond slop, does not start a drag.
        touch(ACTION_MOVE, 150f, 10f + slop + 5)
        // Moving exactly the slop along the axis does not start a drag, and the view stays
        // unscrolled.
        touch(ACTION_MOVE, 150f + slop)
        assertFalse(bar.isDragging)
        assertEquals(0, scrollView.scrollX)
        touch(ACTION_MOVE, 151f + slop)
        assertTrue(bar.isDragging)
        // Once past the slop, the thumb centres under the finger, so its left edge is the touch x
        // minus half of 40.
        assertEquals(151 + slop - 20, bar.thumbView.left)
    }

    @Test
    fun aBarWithNothingToScrollShowsNothingAndPassesTouchesOn() {
        show()
        // 200px of content in a 300px view leaves nothing to scroll.
        resizeContent(200)
        assertFalse(bar.isTrackViewShowing)
        assertFalse(bar.isThumbViewShowing)
        // The press that would have landed on the thumb is not taken, so it can reach other views.
        assertFalse(touch(ACTION_DOWN, 28f))
        assertFalse(bar.isDragging)
    }

    @Test
    fun defaultDrawablesTakeTheDefaultTintsAndCustomOnesKeepTheirColours() {
        for (vertical in listOf(false, true)) {
            show(vertical)
            // The default thumb's intrinsic size, 40 along a horizontal bar and 8 across a
            // vertical one, is what sizes a thumb left to wrap content.
            assertEquals(if (vertical) 8 else 40, bar.thumbView.background.intrinsicWidth)
            val red = ColorStateList.valueOf(Color.RED)
            bar.defaultTrackTint = red
            bar.defaultThumbTint = red
            assertSame(red, bar.trackView.backgroundTintList)
            assertSame(red, bar.thumbView.backgroundTintList)
            val track = ColorDrawable(Color.BLUE)
            val thumb = ColorDrawable(Color.GREEN)
            bar.customTrackDrawable = track
            bar.customThumbDrawable = thumb
            assertSame(track, bar.trackView.background)
            assertSame(thumb, bar.thumbView.background)
            // Setting a custom drawable rebuilds the helper, and the default tints are no longer
            // applied.
            assertNull(bar.trackView.backgroundTintList)
            assertNull(bar.thumbView.backgroundTintList)
        }
    }

    @Test
    fun thumbLengthTakesTheFirstSourceSetClampedToMinAndTrack() {
        for (vertical in listOf(false, true)) {
            show(vertical) { thumbLength = 100; thumbLengthByTrackRatio = 0.5f; autoThumbLength = true }
            val length = { if (vertical) bar.thumbView.height else bar.thumbView.width }
            // An explicit length wins over both the ratio and the auto length.
            assertEquals(100, length())
            bar.thumbLength = -1
            idle()
            // The ratio comes next: 0.5 × 284 = 142.
            assertEquals(142, length())
            bar.thumbLengthByTrackRatio = -1f
            idle()
            // The auto length follows at 300 / 1200 × 284 = 71.
            assertEquals(71, length())
            bar.autoThumbLength = false
            idle()
            // With no source set, the thumb keeps its drawable's 40px.
            assertEquals(40, length())
            bar.minThumbLength = 60
            idle()
            // The minimum raises the 40px default to 60.
            assertEquals(60, length())
            bar.thumbLength = 1000
            idle()
            // An explicit length longer than the track is cut to the track's 284.
            assertEquals(284, length())
        }
    }
}
