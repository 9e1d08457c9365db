/*
 * Keeps a root view's content clear of the system bars and display cutouts, putting the bottom
 * inset into either the root's padding or a given view's bottom margin. apply records the starting
 * values, installs a listener that recomputes from them on every dispatch, then requests a
 * dispatch. enableEdgeToEdge lets the window draw behind the bars so that insets are delivered.
 */
package com.mivano.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Единое применение [WindowInsets] для контента MivaNo:
 * - status + **cutout сверху** — отступ под вырезы/чёлку камеры;
 * - bottom — навигация.
 *
 * Вызовите один раз после `setContentView`.
 */
object SystemBarInsets {

    /**
     * @param marginView если задан — bottom-inset уходит в [ViewGroup.MarginLayoutParams.bottomMargin];
     *   иначе в `root.paddingBottom`.
     * @param applyTopInset false — не добавлять status/cutout top к `root.paddingTop` (по умолчанию true).
     */
    fun apply(root: View, marginView: View? = null, extraBottom: Int = 0, applyTopInset: Boolean = true) {
        // The base values are read once, so repeated inset dispatches add to the originals rather
        // than stacking on earlier results.
        val basePaddingLeft = root.paddingLeft
        val basePaddingTop = root.paddingTop
        val basePaddingRight = root.paddingRight
        val basePaddingBottom = root.paddingBottom
        val baseMargin = marginView?.layoutParams as? ViewGroup.MarginLayoutParams

        val baseBottomMargin = baseMargin?.bottomMargin ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, windowInsets ->
            val typeBars = WindowInsetsCompat.Type.systemBars()
            val typeCutout = WindowInsetsCompat.Type.displayCutout()
            val bars = windowInsets.getInsets(typeBars)
            val cutout = windowInsets.getInsets(typeCutout)
            // Each side takes the larger of the two insets; for example, a 24 px status bar and a
            // 32 px cutout give a top of 32.
            val top = maxOf(bars.top, cutout.top)
            val left = maxOf(bars.left, cutout.left)
            val right = maxOf(bars.right, cutout.right)
            val bottom = maxOf(bars.bottom, cutout.bottom)

            if (marginView != null) {
                v.setPadding(
                    basePaddingLeft + left,
                    if (applyTopInset) basePaddingTop + top else basePaddingTop,
                    basePaddingRight + right,
                    basePaddingBottom
                )
                val lp = marginView.layoutParams as? ViewGroup.MarginLayoutParams
                // If the margin view's params are not margin params, the bottom inset is dropped
                // and the root keeps its base bottom padding.
                if (lp != null) {
                    lp.bottomMargin = baseBottomMargin + bottom + extraBottom
                    marginView.layoutParams = lp
                }
            } else {
                v.setPadding(
                    basePaddingLeft + left,
                    if (applyTopInset) basePaddingTop + top else basePaddingTop,
                    basePaddingRight + right,
                    basePaddingBottom + bottom + extraBottom
                )
            }
            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }
        ViewCompat.requestApplyInsets(root)
    }

    fun enableEdgeToEdge(activity: Activity) {
        @Suppress("DEPRECATION")
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }
}
