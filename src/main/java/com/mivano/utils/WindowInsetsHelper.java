/*
 * Thin static wrappers over window-insets platform APIs. They build animation bounds and insets
 * animations, set insets of a given type on a WindowInsets.Builder, and switch the light
 * navigation-bar appearance on or off through a WindowInsetsController.
 */
package com.mivano.utils;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.animation.Interpolator;

public abstract class WindowInsetsHelper {
    public static WindowInsetsAnimation.Bounds newBounds(Insets upperBound, Insets lowerBound) {
        return new WindowInsetsAnimation.Bounds(upperBound, lowerBound);
    }

    public static WindowInsetsAnimation newAnimation(int types, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(types, interpolator, durationMillis);
    }

    public static void noOp() {
    }

    public static void setBuilderInsets(WindowInsets.Builder builder, int type, Insets insets) {
        builder.setInsets(type, insets);
    }

    public static void setLightNavigationBars(WindowInsetsController ctrl) {
        // Passing the flag as both value and mask sets only the light navigation-bar bit and
        // leaves every other appearance bit unchanged.
        ctrl.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void clearLightNavigationBars(WindowInsetsController ctrl) {
        // A value of 0 combined with that mask clears just the light navigation-bar bit, while the
        // other system-bar appearance flags keep their current state.
        ctrl.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
