/*
 * A ScrollView subclass that gates user scrolling on a flag recomputed at every layout pass from
 * whether its first child is taller than the view itself. While the flag is off, both touch
 * handlers return false, so gestures are not consumed here.
 */
package com.mivano.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView

/**
 * Автоматически включает/выключает скролл по высоте контента.
 * Если контент помещается — scroll-жесты пользователя игнорируются
 * и scrollbar не показывается.
 * Если контент выше высоты — пользователь может прокручивать.
 */
open class AdaptiveScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ScrollView(context, attrs, defStyleAttr) {

    /**
     * Starts off, so touches are ignored until the first layout pass has measured the child.
     */
    private var userScrollEnabled: Boolean = false

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (!userScrollEnabled) return false
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (!userScrollEnabled) return false
        return super.onTouchEvent(ev)
    }

    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // With no child there is nothing to scroll, so the flag is cleared while the scrollbar
        // setting is left as it was.
        val child: View = getChildAt(0) ?: run {
            userScrollEnabled = false
            return
        }
        // Uses a strict comparison: a child exactly as tall as the view, e.g. 800 against 800,
        // leaves scrolling disabled.
        userScrollEnabled = child.height > height
        isVerticalScrollBarEnabled = userScrollEnabled
    }
}
