/*
 * Places a child by offsets measured from its parent's padded top-left, leaving any edge that is
 * not given at its current position.
 */
package com.alvevex.android.standalonescrollbar

import android.view.View

/**
 * Lays this view out at the offsets given, counted from the inside of its parent's padding; the
 * edges not given stay where they are.
 */
internal fun View.updateLayout(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    // Throws unless the view is attached under a View parent. Both horizontal edges add
    // paddingLeft and both vertical edges add paddingTop, so left = 0 under paddingLeft 8 lands at
    // 8.
    val parent = parent as View
    layout(
        left?.plus(parent.paddingLeft) ?: this.left,
        top?.plus(parent.paddingTop) ?: this.top,
        right?.plus(parent.paddingLeft) ?: this.right,
        bottom?.plus(parent.paddingTop) ?: this.bottom,
    )
}
