/*
 * Adapts a standalone scroll bar to one axis, covering its track and thumb layout, thumb sizing,
 * thumb placement and touch dragging. The sealed base sets layout params and backgrounds on the
 * track and thumb views as soon as it is constructed. Horizontal and Vertical supply the
 * axis-specific drawables, offset range, measure specs, placement and touch handling, which the
 * scroll bar can call through the abstract members. Touch handling turns pointer motion into thumb
 * offsets passed to scrollToThumbOffset. Each subclass keeps its own drag anchors across the
 * events of one gesture.
 */
package com.alvevex.android.standalonescrollbar

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.math.MathUtils
import kotlin.math.abs

internal sealed class OrientationHelper(internal val scrollBar: StandaloneScrollBar) {
    internal val context: Context get() = scrollBar.context
    /**
     * Lazy, so the resource is read only on first use. It is the minimum size handed to every
     * touch-target test in the subclasses.
     */
    internal val minTouchTargetSize: Int by lazy {
        context.resources.getDimensionPixelSize(R.dimen.min_touch_target_size)
    }
    /**
     * A pointer must move farther than this along the axis before a press that did not start a
     * drag becomes one.
     */
    internal val touchSlop: Int by lazy {
        ViewConfiguration.get(context).scaledTouchSlop
    }

    /**
     * Runs during base-class construction, before subclass fields are initialized. Every abstract
     * member reached from here must therefore rely only on getters and the scroll bar, never on
     * subclass state.
     */
    init {
        updateViews()
    }

    private fun updateViews() {
        updateLayoutParams(trackView = scrollBar.trackView, thumbView = scrollBar.thumbView)
        updateBackground(trackView = scrollBar.trackView, thumbView = scrollBar.thumbView)
    }

    private fun updateBackground(trackView: View, thumbView: View) {
        // A custom drawable wins. The default tint is applied only to the default drawable, and a
        // null tint leaves the existing tint list in place.
        // A custom drawable clears a tint list that an earlier default tint left on the view.
        trackView.background = scrollBar.customTrackDrawable ?: defaultTrackDrawable
        if (scrollBar.customTrackDrawable == null) {
            scrollBar.defaultTrackTint?.let {
                trackView.backgroundTintList = it
            }
        } else {
            trackView.backgroundTintList = null
        }
        thumbView.background = scrollBar.customThumbDrawable ?: defaultThumbDrawable
        if (scrollBar.customThumbDrawable == null) {
            scrollBar.defaultThumbTint?.let {
                thumbView.backgroundTintList = it
            }
        } else {
            thumbView.backgroundTintList = null
        }
    }

    /**
     * Getters are evaluated on every read, so each call resolves the resource against the scroll
     * bar's current context.
     */
    internal abstract val defaultTrackDrawable: Drawable?
    internal abstract val defaultThumbDrawable: Drawable?
    internal abstract fun updateLayoutParams(trackView: View, thumbView: View)
    /**
     * The largest thumb offset along the axis, which is the padded content length minus the thumb
     * length.
     */
    internal abstract val thumbOffsetRange: Int
    /**
     * Positions the thumb view from scrollBar.thumbOffset, using the thumb's current laid-out
     * size.
     */
    internal abstract fun updateThumbOffsetLayout()
    /**
     * A pair of measure specs, width then height, that fixes the thumb's size for the next measure
     * pass.
     */
    internal abstract val thumbMeasureSpec: Pair<Int, Int>
    /**
     * Returns whether a drag is in progress after handling the event, so the gesture is claimed
     * only while dragging.
     */
    internal abstract fun onTouchEvent(event: MotionEvent): Boolean

    class Horizontal(scrollBarView: StandaloneScrollBar) : OrientationHelper(scrollBarView) {
        override val defaultTrackDrawable: Drawable?
            get() = ContextCompat.getDrawable(context, R.drawable.default_horizontal_track)
        override val defaultThumbDrawable: Drawable?
            get() = ContextCompat.getDrawable(context, R.drawable.default_horizontal_thumb)

        override fun updateLayoutParams(trackView: View, thumbView: View) {
            trackView.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            thumbView.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
        }

        override val thumbOffsetRange: Int
            get() {
                // Before the thumb has been laid out its width is 0, so the drawable's intrinsic
                // width stands in. Example: bar width 300, padding 10 and 10, thumb 40 gives a
                // range of 240.
                val thumbWidth = scrollBar.thumbView.width.takeIf { it != 0 } ?: scrollBar.thumbView.background.intrinsicWidth
                return scrollBar.width - scrollBar.paddingStart - scrollBar.paddingEnd - thumbWidth
            }

        override fun updateThumbOffsetLayout() {
            val thumbOffset = scrollBar.thumbOffset
            val thumbWidth = scrollBar.thumbView.width
            // Example with bar width 300, padding 10 and 10, offset 20 and thumb 40. RTL places
            // the thumb at left 220, right 260, while LTR places it at left 20, right 60.
            if (scrollBar.isLayoutRtl) {
                // In RTL the offset is measured from the right edge of the content area
                scrollBar.thumbView.updateLayout(
                    left = scrollBar.width - scrollBar.paddingStart - scrollBar.paddingEnd - thumbOffset - thumbWidth,
                    right = scrollBar.width - scrollBar.paddingStart - scrollBar.paddingEnd - thumbOffset,
                )
            } else {
                scrollBar.thumbView.updateLayout(
                    left = thumbOffset,
                    right = thumbOffset + thumbWidth,
                )
            }
        }

        override val thumbMeasureSpec: Pair<Int, Int>
            get() {
                // The first non-negative source wins: explicit thumbLength, then
                // thumbLengthByTrackRatio, then autoThumbLength. Otherwise the thumb keeps its
                // measured width. Every result is clamped to between minThumbLength and the
                // track's measured width and applied as EXACTLY.
                val thumbWidthMeasureSpec = if (scrollBar.thumbLength >= 0) {
                    MeasureSpec.makeMeasureSpec(
                        MathUtils.clamp(
                            scrollBar.thumbLength,
                            scrollBar.minThumbLength,
                            scrollBar.trackView.measuredWidth,
                        ),
                        MeasureSpec.EXACTLY,
                    )
                } else if (scrollBar.thumbLengthByTrackRatio >= 0) {
                    MeasureSpec.makeMeasureSpec(
                        MathUtils.clamp(
                            (scrollBar.trackView.measuredWidth * scrollBar.thumbLengthByTrackRatio).toInt(),
                            scrollBar.minThumbLength,
                            scrollBar.trackView.measuredWidth,
                        ),
                        MeasureSpec.EXACTLY,
                    )
                } else if (scrollBar.autoThumbLength) {
                    // The thumb length follows the visible share of the content. Example:
                    // viewWidth 500, scrollRange 2000 and track 200 give 50. With a nonzero view
                    // width, a scrollRange of 0 gives an infinite quotient that toInt saturates,
                    // so the clamp returns the full track width.
                    MeasureSpec.makeMeasureSpec(
                        MathUtils.clamp(
                            (scrollBar.scrollableView.viewWidth.toFloat() / scrollBar.scrollableView.scrollRange * scrollBar.trackView.measuredWidth).toInt(),
                            scrollBar.minThumbLength,
                            scrollBar.trackView.measuredWidth,
                        ),
                        MeasureSpec.EXACTLY,
                    )
                } else {
                    MeasureSpec.makeMeasureSpec(
                        MathUtils.clamp(
                            scrollBar.thumbView.measuredWidth,
                            scrollBar.minThumbLength,
                            scrollBar.trackView.measuredWidth,
                        ),
                        MeasureSpec.EXACTLY,
                    )
                }
                // The cross axis keeps the thumb's current measured height, so only the length
                // along the scroll axis changes.
                val thumbHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    scrollBar.thumbView.measuredHeight,
                    MeasureSpec.EXACTLY,
                )
                return thumbWidthMeasureSpec to thumbHeightMeasureSpec
            }

        /**
         * The press position, kept so that later MOVE events can test whether the gesture began on
         * the track or thumb.
         */
        private var downX = 0f
        private var downY = 0f
        /**
         * The x of the previous handled event, used as the drag anchor when a press on the thumb
         * crosses the slop.
         */
        private var lastX = 0f
        /**
         * The drag anchors. During a drag the new offset is dragStartThumbOffset plus the
         * pointer's travel from dragStartX.
         */
        private var dragStartX = 0f
        private var dragStartThumbOffset = 0

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Returns before any drag state is updated, so a hidden bar neither consumes touches
            // nor moves lastX.
            if (!scrollBar.shouldShow) return false

            val x = event.x
            val y = event.y
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = x
                    downY = y
                    // While the track is visible, every press starts a drag. A press beside the
                    // thumb first jumps it. Example in LTR: x 150, paddingStart 10 and thumb 40
                    // give offset 120.
                    if (scrollBar.isTrackViewShowing) {
                        dragStartX = x
                        if (MotionHelper.isInViewTouchTarget(scrollBar, scrollBar.thumbView, x, y, minTouchTargetSize)) {
                            dragStartThumbOffset = scrollBar.thumbOffset
                        } else {
                            // Jump so that the thumb is centered on the touch point
                            dragStartThumbOffset = if (scrollBar.isLayoutRtl) {
                                scrollBar.width - x.toInt() - scrollBar.paddingStart - scrollBar.thumbView.width / 2
                            } else {
                                x.toInt() - scrollBar.paddingStart - scrollBar.thumbView.width / 2
                            }
                            scrollBar.scrollToThumbOffset(dragStartThumbOffset)
                        }
                        scrollBar.isDragging = true
                    } else if (scrollBar.isThumbViewShowing) {
                        if (MotionHelper.isInViewTouchTarget(scrollBar, scrollBar.thumbView, x, y, minTouchTargetSize)) {
                            dragStartX = x
                            dragStartThumbOffset = scrollBar.thumbOffset
                            scrollBar.isDragging = true
                        }
                    }
                }
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> {
                    // Ends the drag, so this event returns false.
                    scrollBar.isDragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Given the DOWN handling above, no drag has started here only when the track
                    // was hidden at DOWN and the press missed the thumb. Such a drag starts once
                    // the pointer, having pressed within the track's target, moves past touchSlop.
                    if (!scrollBar.isDragging && MotionHelper.isInViewTouchTarget(scrollBar, scrollBar.trackView, downX, downY, minTouchTargetSize)) {
                        val difX = x - downX
                        if (abs(difX) > touchSlop) {
                            if (MotionHelper.isInViewTouchTarget(scrollBar, scrollBar.thumbView, downX, downY, minTouchTargetSize)) {
                                // Anchoring at lastX moves the thumb only by this event's delta,
                                // not the whole slop distance. Example: down at 100, previous 105,
                                // now 110 gives a movement of 5.
                                dragStartX = lastX
                                dragStartThumbOffset = scrollBar.thumbOffset
                            } else {
                                dragStartX = x
                                dragStartThumbOffset = if (scrollBar.isLayoutRtl) {
                                    scrollBar.width - x.toInt() - scrollBar.paddingStart - scrollBar.thumbView.width / 2
                                } else {
                                    x.toInt() - scrollBar.paddingStart - scrollBar.thumbView.width / 2
                                }
                                scrollBar.scrollToThumbOffset(dragStartThumbOffset)
                            }
                            scrollBar.isDragging = true
                        }
                    }
                    if (scrollBar.isDragging) {
                        // RTL inverts the travel. Example: start offset 50, dragStartX 100, x 130
                        // gives 80 in LTR and 20 in RTL.
                        val thumbOffset = if (scrollBar.isLayoutRtl) {
                            dragStartThumbOffset + (dragStartX - x).toInt()
                        } else {
                            dragStartThumbOffset + (x - dragStartX).toInt()
                        }
                        scrollBar.scrollToThumbOffset(thumbOffset)
                    }
                }
            }
            // Updated for every event past the visibility check, including DOWN, so the slop
            // anchor is always the previous position.
            lastX = x

            return scrollBar.isDragging
        }
    }

    class Vertical(scrollBarView: StandaloneScrollBar) : OrientationHelper(scrollBarView) {
        override val defaultTrackDrawable: Drawable?
            get() = ContextCompat.getDrawable(context, R.drawable.default_vertical_track)
        override val defaultThumbDrawable: Drawable?
            get() = ContextCompat.getDrawable(context, R.drawable.default_vertical_thumb)

        override fun updateLayoutParams(trackView: View, thumbView: View) {
            trackView.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            thumbView.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }

        override val thumbOffsetRange: Int
            get() {
                // Falls back to the intrinsic height until the thumb has a laid-out height.
                // Example: height 400, padding 8 and 8, thumb 60 gives a range of 324.
                val thumbHeight = scrollBar.thumbView.height.takeIf { it != 0 } ?: scrollBar.thumbView.background.intrinsicHeight
                return scrollBar.height - scrollBar.paddingTop - scrollBar.paddingBottom - thumbHeight
            }

        /**
         * The vertical axis has no RTL mirroring, so the offset always counts from the top.
         */
        override fun updateThumbOffsetLayout() {
            val thumbOffset = scrollBar.thumbOffset
            val thumbHeight = scrollBar.thumbView.height
            scrollBar.thumbView.updateLayout(
                top = thumbOffset,
                bottom = thumbOffset + thumbHeight,
            )
        }

        /**
         * The width is fixed at the thumb's measured width. The height follows the same priority
         * and clamping as the horizontal length, using heights, viewHeight and the track's
         * measured height.
         */
        override val thumbMeasureSpec: Pair<Int, Int>
            get() {
                val thumbWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    scrollBar.thumbView.measuredWidth,
                    MeasureSpec.EXACTLY,
                )
                val thumbHeightMeasureSpec = if (scrollBar.thumbLength >= 0) {
                    MeasureSpec.makeMeasureSpec(
                        MathUtils.clamp(
                            scrollBar.thumbLength,
                            scrollBar.minThumbLength,
                            scrollBar.trackView.measuredHeight,
                        ),
                        MeasureSpec.EXACTLY,
                    )
                } else if (scrollBar.thumbLengthByTrackRatio >= 0) {
                    MeasureSpec.makeMeasureSpec(
                        MathUtils.clamp(
                            (scrollBar.trackView.measuredHeight * scrollBar.thumbLengthByTrackRatio).toInt(),
                            scrollBar.minThumbLength,
                            scrollBar.trackView.measuredHeight,
                        ),
                        MeasureSpec.EXACTLY,
                    )
                } else if (scrollBar.autoThumbLength) {
                    MeasureSpec.makeMeasureSpec(
                        MathUtils.clamp(
                            (scrollBar.scrollableView.viewHeight.toFloat() / scrollBar.scrollableView.scrollRange * scrollBar.trackView.measuredHeight).toInt(),
                            scrollBar.minThumbLength,
                            scrollBar.trackView.measuredHeight,
                        ),
                        MeasureSpec.EXACTLY,
                    )
                } else {
                    MeasureSpec.makeMeasureSpec(
                        MathUtils.clamp(
                            scrollBar.thumbView.measuredHeight,
                            scrollBar.minThumbLength,
                            scrollBar.trackView.measuredHeight,
                        ),
                        MeasureSpec.EXACTLY,
                    )
                }
                return thumbWidthMeasureSpec to thumbHeightMeasureSpec
            }

        /**
         * The same gesture state as the horizontal helper, tracked along y instead of x.
         */
        private var downX = 0f
        private var downY = 0f
        private var lastY = 0f
        private var dragStartY = 0f
        private var dragStartThumbOffset = 0

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (!scrollBar.shouldShow) return false

            val x = event.x
            val y = event.y
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = x
                    downY = y
                    // Example of the jump below: y 200, paddingTop 10 and thumb height 60 give
                    // offset 160, which centers the thumb on the press.
                    if (scrollBar.isTrackViewShowing) {
                        dragStartY = y
                        if (MotionHelper.isInViewTouchTarget(scrollBar, scrollBar.thumbView, x, y, minTouchTargetSize)) {
                            dragStartThumbOffset = scrollBar.thumbOffset
                        } else {
                            // Jump so that the thumb is centered on the touch point
                            dragStartThumbOffset = y.toInt() - scrollBar.paddingTop - scrollBar.thumbView.height / 2
                            scrollBar.scrollToThumbOffset(dragStartThumbOffset)
                        }
                        scrollBar.isDragging = true
                    } else if (scrollBar.isThumbViewShowing) {
                        if (MotionHelper.isInViewTouchTarget(scrollBar, scrollBar.thumbView, x, y, minTouchTargetSize)) {
                            dragStartY = y
                            dragStartThumbOffset = scrollBar.thumbOffset
                            scrollBar.isDragging = true
                        }
                    }
                }
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> {
                    scrollBar.isDragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // A press that started no drag becomes one only after it moves more than
                    // touchSlop vertically and only if it began within the track's target.
                    if (!scrollBar.isDragging && MotionHelper.isInViewTouchTarget(scrollBar, scrollBar.trackView, downX, downY, minTouchTargetSize)) {
                        val difY = y - downY
                        if (abs(difY) > touchSlop) {
                            if (MotionHelper.isInViewTouchTarget(scrollBar, scrollBar.thumbView, downX, downY, minTouchTargetSize)) {
                                // Anchors at the previous y so the slop already travelled does not
                                // shift the thumb.
                                dragStartY = lastY
                                dragStartThumbOffset = scrollBar.thumbOffset
                            } else {
                                dragStartY = y
                                // A press off the thumb jumps the thumb to center on the current y
                                // before dragging continues from there.
                                dragStartThumbOffset = y.toInt() - scrollBar.paddingTop - scrollBar.thumbView.height / 2
                                scrollBar.scrollToThumbOffset(dragStartThumbOffset)
                            }
                            scrollBar.isDragging = true
                        }
                    }
                    if (scrollBar.isDragging) {
                        // Example: start offset 40, dragStartY 100 and y 90 give offset 30, which
                        // moves the thumb up as the pointer moves up.
                        val thumbOffset = dragStartThumbOffset + (y - dragStartY).toInt()
                        scrollBar.scrollToThumbOffset(thumbOffset)
                    }
                }
            }
            // Recorded after every processed event, so it always holds the previous event's y.
            lastY = y

            // Returns false once UP or CANCEL has cleared the drag, or when the press never
            // started one.
            return scrollBar.isDragging
        }
    }
}
