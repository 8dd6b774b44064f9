/*
 * Tests whether a point falls on a view's touch area, where a view smaller than a given minimum is
 * treated as grown to that size.
 */
package com.alvevex.android.standalonescrollbar

import android.view.View
import kotlin.math.abs
import kotlin.math.max

internal object MotionHelper {
    /**
     * Whether ([x], [y]), in [parent]'s coordinates, lies in [view]'s bounds grown about their
     * centre to at least [minTouchTargetSize] on each axis.
     */
    fun isInViewTouchTarget(parent: View, view: View, x: Float, y: Float, minTouchTargetSize: Int): Boolean {
        // The centre is shifted by the parent's scroll so x and y are read as the parent sees
        // touches. For example, a thumb at 8..48 with a 48px minimum takes presses from 4 to 52.
        val centerX = (view.left + view.right) / 2f - parent.scrollX
        val centerY = (view.top + view.bottom) / 2f - parent.scrollY
        return abs(x - centerX) <= max(view.width, minTouchTargetSize) / 2f &&
            abs(y - centerY) <= max(view.height, minTouchTargetSize) / 2f
    }
}
