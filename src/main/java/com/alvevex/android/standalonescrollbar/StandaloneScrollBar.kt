/*
 * Keeps a thumb over a track in step with a ScrollableView, converting between scroll positions
 * and thumb offsets by proportional scaling. Some properties rebuild the orientation helper and
 * others only request a layout. onMeasure takes the thumb's measure specs from that helper, and
 * onLayout sets visibility and has the helper place the thumb. Touches go to the helper first, and
 * drags write back through scrollToThumbOffset. For horizontal bars in RTL, offsets are mirrored
 * so both sides count from the start.
 */
package com.alvevex.android.standalonescrollbar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.math.MathUtils
import kotlin.math.roundToInt
import kotlin.properties.Delegates

/**
 * A scroll bar that stands apart from the view it scrolls: a track with a thumb above it that
 * follows the [scrollableView]'s scroll, and scrolls it when dragged or when the track is pressed.
 */
class StandaloneScrollBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /**
     * The track and thumb are added in this order, so the thumb is drawn above the track.
     */
    internal val trackView = View(context)

    // With no image, an ImageView measures a wrap-content thumb by its background's own size.
    internal val thumbView = ImageView(context)

    /** [HORIZONTAL] or [VERTICAL]. */
    var orientation by renewingHelper(HORIZONTAL)
    var customTrackDrawable: Drawable? by renewingHelper(null)
    var customThumbDrawable: Drawable? by renewingHelper(null)
    var defaultTrackTint: ColorStateList? by renewingHelper(null)
    var defaultThumbTint: ColorStateList? by renewingHelper(null)

    /** The thumb's length in px; negative: unset. */
    var thumbLength by measuringAgain(-1)

    /** The thumb's length as a share of the track's; negative: unset. */
    var thumbLengthByTrackRatio by measuringAgain(-1f)

    /** Whether the thumb's length is the share of the content that the view shows. */
    var autoThumbLength by measuringAgain(false)
    var minThumbLength by measuringAgain(0)

    /** False hides the track alone. */
    var showTrack by measuringAgain(true)

    // The helper applies layout params and backgrounds in its constructor, so each change of these
    // takes a new one.
    private var helper: OrientationHelper = newHelper()

    /**
     * Stays null until scrollableView is set, and the getter throws if it is read before then.
     */
    private var scrollable: ScrollableView? = null

    /** The scrolled view, set before the bar's first layout; the bar follows it from then on. */
    var scrollableView: ScrollableView
        get() = scrollable!!
        set(value) {
            scrollable = value
            // A request made while the window lays out its views may come too late for this pass.
            value.addOnScrollChangedListener { if (isInLayout) post(::requestLayout) else requestLayout() }
            requestLayout()
        }

    /**
     * Read-only from outside; only code in this module changes it.
     */
    var isDragging = false
        internal set

    /** Whether the view has anything to scroll along the bar's axis; else the bar shows nothing. */
    val shouldShow get() = maxScroll > 0
    val isTrackViewShowing get() = trackView.visibility == VISIBLE
    val isThumbViewShowing get() = thumbView.visibility == VISIBLE

    /** The thumb's place in 0..thumbOffsetRange, counted from the start (in RTL the right). */
    val thumbOffset get() = scale(scrollFromStart, maxScroll, helper.thumbOffsetRange)

    init {
        addView(trackView)
        addView(thumbView)
    }

    /** Scrolls the view to the place that matches [thumbOffset], clamped to its range. */
    fun scrollToThumbOffset(thumbOffset: Int) {
        // The scale is the inverse of thumbOffset's. For example, offset 50 gives round(50 × 900 /
        // 244) = 184, and offsets past the range clamp to 0..900.
        val scroll = MathUtils.clamp(scale(thumbOffset, helper.thumbOffsetRange, maxScroll), 0, maxScroll)
        // The mirror runs in reverse here: offset 50 in RTL scrolls to 900 − 184 = 716.
        scrollableView.scrollTo(if (isMirrored) maxScroll - scroll else scroll)
    }

    private val maxScroll
        get() = scrollableView.scrollRange - if (orientation == VERTICAL) scrollableView.viewHeight else scrollableView.viewWidth

    // A horizontal bar counts its offsets from the right in RTL.
    private val isMirrored get() = isLayoutRtl && orientation != VERTICAL
    /**
     * Converts the view's offset into a distance from the bar's start, so thumbOffset needs no RTL
     * case.
     */
    private val scrollFromStart get() = scrollableView.scrollOffset.let { if (isMirrored) maxScroll - it else it }

    /**
     * A zero or negative source range yields 0 instead of dividing by it. Results are rounded, so
     * converting to an offset and back may differ by a pixel.
     */
    private fun scale(value: Int, from: Int, to: Int) = if (from > 0) (value.toFloat() * to / from).roundToInt() else 0

    private fun newHelper(): OrientationHelper =
        if (orientation == VERTICAL) OrientationHelper.Vertical(this) else OrientationHelper.Horizontal(this)

    /**
     * Rebuilding discards the old helper, so any drag state it held is lost when one of these
     * properties changes.
     */
    private fun <T> renewingHelper(initial: T) = Delegates.observable(initial) { _, _, _ -> helper = newHelper() }

    /**
     * Length settings act only on the next layout pass, not at once.
     */
    private fun <T> measuringAgain(initial: T) = Delegates.observable(initial) { _, _, _ -> requestLayout() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The thumb is measured again after the frame's own pass, so its size comes only from the
        // helper's specs and not from the FrameLayout's.
        val (thumbWidthMeasureSpec, thumbHeightMeasureSpec) = helper.thumbMeasureSpec
        thumbView.measure(thumbWidthMeasureSpec, thumbHeightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // INVISIBLE, unlike GONE, keeps the track's bounds, and onTouchEvent's touch-target check
        // still uses them while the track is hidden.
        trackView.visibility = if (shouldShow && showTrack) VISIBLE else INVISIBLE
        thumbView.visibility = if (shouldShow) VISIBLE else INVISIBLE
        // This runs after visibility is set and after the children are laid out, so the thumb's
        // placement overrides the frame's own.
        helper.updateThumbOffsetLayout()
    }

    // A press within the track's touch target is kept even when it starts no drag, so that moving
    // past touch slop can still start one.
    override fun onTouchEvent(event: MotionEvent) = helper.onTouchEvent(event) ||
        event.action == MotionEvent.ACTION_DOWN && shouldShow &&
        MotionHelper.isInViewTouchTarget(this, trackView, event.x, event.y, helper.minTouchTargetSize)

    companion object {
        const val HORIZONTAL = 0
        const val VERTICAL = 1
    }
}
