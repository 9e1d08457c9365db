/*
 * Static wrappers around PrecomputedText.Params.Builder: one creates a builder from a TextPaint,
 * and the other calls its build step.
 */
package com.mivano.utils;

import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class PrecomputedTextHelper {
    public static PrecomputedText.Params.Builder newParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
