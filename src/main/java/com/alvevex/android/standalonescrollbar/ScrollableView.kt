/*
 * Declares what the bar reads from the scrolled view and what it does to it: its size, its content
 * length, its offset, a way to scroll it, and a hook through which the bar lays itself out again.
 */
package com.alvevex.android.standalonescrollbar

/**
 * The view that a [StandaloneScrollBar] scrolls, as the library's caller implements it for its own
 * scrolling view. Lengths and offsets are in px along the bar's axis unless named by one.
 */
interface ScrollableView {
    /**
     * The bar subtracts this, or viewHeight when vertical, from scrollRange to get its largest
     * scroll.
     */
    val viewWidth: Int
    val viewHeight: Int

    /** The content's length along the bar's axis. */
    val scrollRange: Int

    /** How far the view is scrolled, counted from its left or top edge, as View.scrollX or scrollY. */
    val scrollOffset: Int

    /** Scrolls the view to [scrollOffset], counted as [ScrollableView.scrollOffset] is. */
    fun scrollTo(scrollOffset: Int)

    /** Has [listener] called each time the view scrolls or its content changes length. */
    fun addOnScrollChangedListener(listener: () -> Unit)
}
