/*
 * Resizes and repads home-screen views from the current configuration and display metrics, such as
 * smallest width, screen height in dp and font scale, and returns string-keyed diagnostic maps
 * that describe what was done or why it was skipped. applyMainHome runs the steps in a fixed
 * order: content max-width padding, subscription card compaction, base VPN button size, then
 * growth into the spacer. isShortScreen gates the compaction, the growth and the shrink. Every
 * button resize goes through applyExactSize. Growth and shrink start from the button's current
 * explicit layout height or its measured height, so they depend on an earlier size having been
 * applied or a layout pass having run.
 */
package com.mivano.ui

import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton
import com.mivano.R
import kotlin.math.roundToInt

/**
 * Layout-only helpers to keep the home screen usable across small/large tablets,
 * small phones, landscape, split-screen, and different font scales.
 *
 * Nothing here changes behaviour — it only nudges paddings/sizes.
 */
object AdaptiveUi {

    /**
     * These are dp bounds and fractions for the VPN button. The min and max clamp both the
     * viewport-derived base size and the spacer growth.
     */
    private const val VPN_BUTTON_MIN_DP = 96f
    private const val VPN_BUTTON_MAX_DP = 200f
    private const val VPN_BUTTON_HEIGHT_FRACTION = 0.16f
    private const val VPN_BUTTON_WIDTH_FRACTION = 0.42f
    /**
     * A screen counts as short when screenHeightDp is 1 to 639. 640 is not short.
     */
    private const val SHORT_SCREEN_MAX_H_DP = 640
    private const val SPACER_USE_FRACTION = 0.88f
    private const val MIN_SPACER_DP = 24f

    /**
     * The base size must be applied before growth, because growth reads the layout-params height
     * that applyVpnButtonSize has just set. With Map plus, the right-hand map wins on duplicate
     * keys. The card's "hDp" therefore overrides the spacer's, and the final map's "applied"
     * overrides the card's.
     */
    fun applyMainHome(
        contentColumn: View,
        vpnButton: CardView,
        vpnIcon: ImageView?,
        spacer: View?,
        subscriptionCard: View? = null,
    ): Map<String, Any> {
        applyContentMaxWidth(contentColumn)
        // A null card contributes an empty map, so nothing is merged from it.
        val cardPatch = subscriptionCard?.let { applySubscriptionCardCompact(it) }.orEmpty()
        applyVpnButtonSize(vpnButton, vpnIcon)
        val spacerPatch =
            spacer?.let { growVpnButtonIntoSpacer(vpnButton, vpnIcon, it) }.orEmpty()
        return spacerPatch +
            cardPatch +
            mapOf(
                "applied" to true,
                "contentMaxWidthDp" to contentMaxWidthDp(contentColumn.resources),
                "padL" to contentColumn.paddingLeft,
                "padR" to contentColumn.paddingRight,
                "shortScreen" to isShortScreen(contentColumn.resources),
            )
    }

    /** Tighten paddings/margins on VPN key card for short screens. */
    fun applySubscriptionCardCompact(cardRoot: View): Map<String, Any> {
        val res = cardRoot.resources
        val dm = res.displayMetrics
        // Roomy screens leave the card untouched. "padDp" converts the XML padding dimension back
        // to dp for the report.
        if (!isShortScreen(res)) {
            return mapOf(
                "applied" to false,
                "short" to false,
                "reason" to "roomy_screen_use_dimens",
                "hDp" to res.configuration.screenHeightDp,
                "padDp" to res.getDimension(R.dimen.subscription_card_padding) / dm.density,
            )
        }
        // This falls back to the card's first child when the inner id is absent. If neither is a
        // ViewGroup, nothing is changed.
        val inner = cardRoot.findViewById<ViewGroup>(R.id.subscriptionCardInner)
            ?: (cardRoot as? ViewGroup)?.getChildAt(0) as? ViewGroup
            ?: return mapOf("applied" to false, "reason" to "no_inner")
        // At density 2.0 this is 12 px on every side.
        val padPx = dpToPx(dm, 6f)
        inner.setPadding(padPx, padPx, padPx, padPx)
        cardRoot.findViewById<View>(R.id.subscriptionRowExpiry)?.let { row ->
            (row.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                lp.topMargin = dpToPx(dm, 4f)
                // Reassigning the same params object is what makes the view pick up the changed
                // margin.
                row.layoutParams = lp
            }
        }
        cardRoot.findViewById<View>(R.id.subscriptionRowDays)?.let { row ->
            (row.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                lp.topMargin = dpToPx(dm, 2f)
                row.layoutParams = lp
            }
        }
        cardRoot.findViewById<MaterialButton>(R.id.btnShareKey)?.let { btn ->
            (btn.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                lp.topMargin = dpToPx(dm, 6f)
                btn.layoutParams = lp
            }
            // The minimum height and the 2 dp vertical padding shrink the share button on short
            // screens, while its horizontal padding is kept.
            val shareMinH = dpToPx(dm, 36f)
            btn.minHeight = shareMinH
            val shareVPad = dpToPx(dm, 2f)
            btn.setPadding(btn.paddingLeft, shareVPad, btn.paddingRight, shareVPad)
        }
        // These are the literal dp values used above, not measured results.
        return mapOf(
            "applied" to true,
            "short" to true,
            "padDp" to 6f,
            "rowGapDp" to 4f,
            "shareMinHDp" to 36f,
            "hDp" to res.configuration.screenHeightDp,
        )
    }

    /**
     * The result is rounded to the nearest pixel. For example, 6 dp at density 2.625 is 15.75,
     * which becomes 16.
     */
    private fun dpToPx(dm: DisplayMetrics, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm).roundToInt()

    /**
     * Resize the CardView and its inner icon to [vpnButtonSizePx].
     */
    fun applyVpnButtonSize(button: CardView, icon: ImageView? = null) {
        applyExactSize(button, icon, vpnButtonSizePx(button.resources))
    }

    /**
     * This centres the column by replacing left and right padding and keeping top and bottom. For
     * example, maxDp 480 at density 2 gives 960 px, and a 1600 px wide display gives padding of
     * 320 on each side. It measures the whole display width, not the view's own width.
     */
    fun applyContentMaxWidth(content: View) {
        val maxDp = contentMaxWidthDp(content.resources)
        if (maxDp <= 0f) return
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            maxDp,
            content.resources.displayMetrics,
        ).roundToInt()
        val screenW = content.resources.displayMetrics.widthPixels
        // When the display is not wider than the cap, existing padding stays as it is.
        if (screenW <= px) return
        val pad = ((screenW - px) / 2).coerceAtLeast(0)
        content.setPadding(pad, content.paddingTop, pad, content.paddingBottom)
    }

    /**
     * A return of 0 means no cap, which applies below a smallest width of 600 dp.
     */
    fun contentMaxWidthDp(resources: Resources): Float {
        val swDp = resources.configuration.smallestScreenWidthDp
        return when {
            swDp >= 840 -> 560f
            swDp >= 600 -> 480f
            else -> 0f
        }
    }

    /**
     * Grow the VPN button to absorb free space in the center spacer.
     *
     * Short screens don't grow the button.
     */
    fun growVpnButtonIntoSpacer(
        button: CardView,
        icon: ImageView?,
        spacer: View,
    ): Map<String, Any> {
        val dm = button.resources.displayMetrics
        val lp = button.layoutParams
        // WRAP_CONTENT and MATCH_PARENT are negative, so those fall back to the measured height,
        // which is 0 before the first layout.
        val beforePx = when {
            lp != null && lp.height > 0 -> lp.height
            else -> button.height
        }
        if (isShortScreen(button.resources)) {
            return mapOf(
                "buttonBeforePx" to beforePx,
                "buttonAfterPx" to beforePx,
                "buttonAfterDp" to (beforePx / dm.density),
                "spacerBeforePx" to spacer.height,
                "growByPx" to 0,
                "skipped" to "short_screen",
                "hDp" to button.resources.configuration.screenHeightDp,
            )
        }
        val maxPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, VPN_BUTTON_MAX_DP, dm,
        ).roundToInt()
        val minSpacerPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, MIN_SPACER_DP, dm,
        ).roundToInt()
        // Before layout the spacer height is 0, so spare and grow are both 0.
        val spacerHeight = spacer.height
        val spareH = (spacerHeight - minSpacerPx).coerceAtLeast(0)
        // Example at density 2: a 300 px spacer minus the 48 px minimum gives 252 spare. 252 times
        // 0.88 is 221.76, which rounds to 222.
        val grow = (spareH * SPACER_USE_FRACTION).roundToInt()
        // With beforePx 250, adding 222 gives 472, which is capped at the 400 px max. The final
        // floor keeps a button already above max from shrinking.
        val afterPx = (beforePx + grow).coerceAtMost(maxPx).coerceAtLeast(beforePx)
        // An unchanged size skips the resize and relayout.
        if (afterPx != beforePx) {
            applyExactSize(button, icon, afterPx)
        }
        return mapOf(
            "buttonBeforePx" to beforePx,
            "buttonAfterPx" to afterPx,
            "buttonAfterDp" to (afterPx / dm.density),
            "spacerBeforePx" to spacerHeight,
            "growByPx" to (afterPx - beforePx),
            "maxPx" to maxPx,
            "minSpacerPx" to minSpacerPx,
            "skipped" to "none",
        )
    }

    /**
     * Sets the button to an exact square of [sizePx] and the icon to half of it,
     * then requests a new layout pass.
     */
    private fun applyExactSize(button: CardView, icon: ImageView?, sizePx: Int) {
        run {
            // With no existing params, fresh ViewGroup.LayoutParams are created at the target
            // size.
            val lp = button.layoutParams ?: ViewGroup.LayoutParams(sizePx, sizePx)
            lp.width = sizePx
            lp.height = sizePx
            button.layoutParams = lp
        }
        icon?.run {
            // The icon is half the button, so a 400 px button gets a 200 px icon.
            val iconPx = (sizePx * 0.5f).roundToInt()
            val iconLp = layoutParams ?: ViewGroup.LayoutParams(iconPx, iconPx)
            iconLp.width = iconPx
            iconLp.height = iconPx
            layoutParams = iconLp
        }
        button.requestLayout()
    }

    /**
     * Font scale at or above 1.3 alone marks the screen short, whatever its height.
     */
    fun isShortScreen(resources: Resources): Boolean {
        val hDp = resources.configuration.screenHeightDp
        val fontScale = resources.configuration.fontScale
        // screenHeightDp can be 0 in some headless / sparse-config cases — treat that as unknown, not short.
        return (hDp in 1 until SHORT_SCREEN_MAX_H_DP) || fontScale >= 1.3f
    }

    /** Live numbers we care about when tuning VPN button / short-screen spacer. */
    fun layoutSnapshot(
        root: View,
        vpnButton: View,
        modeSection: View?,
        bottomNav: View?,
        subscriptionCard: View? = null,
        selectApps: View? = null,
        scroll: ScrollView? = null,
    ): Map<String, Any> {
        val res = root.resources
        val cfg = res.configuration
        val dm = res.displayMetrics
        // The gap is the vertical pixels between the bottom of the mode section and the top of the
        // nav, using each view's position within its parent. It is -1 when either view is missing.
        val gap = if (modeSection != null && bottomNav != null) {
            bottomNav.top - modeSection.bottom
        } else -1
        // This converts the on-screen offset into scroll-content coordinates by adding scrollY,
        // giving how far down the content the bottom of selectApps sits.
        val selectAppsBottomInScroll = if (selectApps != null && scroll != null) {
            val selLoc = IntArray(2)
            val scrollLoc = IntArray(2)
            selectApps.getLocationOnScreen(selLoc)
            scroll.getLocationOnScreen(scrollLoc)
            (selLoc[1] - scrollLoc[1]) + selectApps.height + scroll.scrollY
        } else -1
        // Whichever of the measured height and the explicit layout height is larger is reported.
        val hRuntime = maxOf(vpnButton.height, vpnButton.layoutParams?.height ?: 0)
        return mapOf(
            "screenW" to dm.widthPixels,
            "screenH" to dm.heightPixels,
            "densityDpi" to dm.densityDpi,
            "swDp" to cfg.smallestScreenWidthDp,
            "wDp" to cfg.screenWidthDp,
            "hDp" to cfg.screenHeightDp,
            "fontScale" to cfg.fontScale,
            "shortScreen" to isShortScreen(res),
            "vpnButtonRuntimePx" to hRuntime,
            "vpnButtonTargetPx" to vpnButtonSizePx(res),
            "vpnButtonDimenDp" to vpnButtonDimenDp(res),
            "subCardH" to (subscriptionCard?.height ?: -1),
            "modeTop" to (modeSection?.top ?: -1),
            "selectAppsBottom" to (selectApps?.bottom ?: -1),
            "selectBottomInScroll" to selectAppsBottomInScroll,
            "scrollH" to (scroll?.height ?: -1),
            "canScrollDown" to (scroll?.canScrollVertically(1) ?: false),
            "gapPx" to gap,
            "contentMaxWidthDp" to contentMaxWidthDp(res),
        )
    }

    /** dimen/vpn_button_size as dp (for log). */
    fun vpnButtonDimenDp(resources: Resources): Float =
        resources.getDimension(R.dimen.vpn_button_size) / resources.displayMetrics.density

    /**
     * Example: 1080x2340 px at density 2.625. The height side is 2340 times 0.16, which is 374.4,
     * and the width side is 1080 times 0.42, which is 453.6, so the smaller is 374.4. That lies
     * inside 252 to 525. Font scale 1.3 gives 374.4 times 0.92, which is 344.448, and this returns
     * 344.
     */
    fun vpnButtonSizePx(resources: Resources): Int {
        val dm = resources.displayMetrics
        val cfg = resources.configuration
        val minPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, VPN_BUTTON_MIN_DP, dm)
        val maxPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, VPN_BUTTON_MAX_DP, dm)
        val fromViewport = minOf(
            dm.heightPixels * VPN_BUTTON_HEIGHT_FRACTION,
            dm.widthPixels * VPN_BUTTON_WIDTH_FRACTION,
        )
        var target = fromViewport.coerceIn(minPx, maxPx)
        val fontScale = cfg.fontScale
        // The two font-scale factors stack. At 1.5 and above the combined factor is 0.828.
        if (fontScale >= 1.3f) target *= 0.92f
        if (fontScale >= 1.5f) target *= 0.9f
        val hDp = cfg.screenHeightDp
        // This height-only check ignores font scale, unlike isShortScreen. Large fonts on a tall
        // screen get only the font reductions.
        val short = hDp in 1 until SHORT_SCREEN_MAX_H_DP
        if (short) {
            target *= 0.9f
        }
        val targetPx = target.roundToInt()
        val minClampPx = minPx.roundToInt()
        val maxClampPx = maxPx.roundToInt()
        // Clamping again is needed because the multipliers applied after the first clamp can push
        // the size below the minimum.
        return targetPx.coerceIn(minClampPx, maxClampPx)
    }

    /**
     * On short screens whose content overflows [scroll] (can scroll up or down),
     * shrinks the VPN button by 14%, never below the minimum button size.
     */
    fun shrinkVpnIfContentOverflows(
        scroll: ScrollView,
        button: CardView,
        icon: ImageView?,
    ): Map<String, Any> {
        val res = button.resources
        if (!isShortScreen(res)) {
            return mapOf("shrunk" to false, "reason" to "not_short")
        }
        // Overflow in either direction counts.
        val canDown = scroll.canScrollVertically(1)
        val canUp = scroll.canScrollVertically(-1)
        if (!canDown && !canUp) {
            return mapOf("shrunk" to false, "reason" to "no_overflow")
        }
        val dm = button.resources.displayMetrics
        val minPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, VPN_BUTTON_MIN_DP, dm).roundToInt()
        val lp = button.layoutParams
        val beforePx = if (lp != null && lp.height > 0) lp.height else button.height
        // Example at density 3, where the minimum is 288: 300 times 0.86 is 258, so the button is
        // set to 288. From 288 the result is 248, floored to 288 again, which is not smaller and
        // is reported as already_min.
        val shrunk = (beforePx * 0.86f).roundToInt()
        val newPx = shrunk.coerceAtLeast(minPx)
        // This also stops a shrink when beforePx is 0 before layout, because the floor lifts newPx
        // to the minimum.
        if (newPx >= beforePx) {
            return mapOf(
                "shrunk" to false,
                "reason" to "already_min",
                "beforePx" to beforePx,
                "canDown" to canDown,
            )
        }
        applyExactSize(button, icon, newPx)
        return mapOf(
            "shrunk" to true,
            "beforePx" to beforePx,
            "afterPx" to newPx,
            "canDown" to canDown,
            "canUp" to canUp,
        )
    }
}
