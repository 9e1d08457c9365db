/*
 * Provides AdaptiveScrollView's behaviour under this name, with the standard view constructors.
 */
package com.mivano.ui

import android.content.Context
import android.util.AttributeSet

class NoScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AdaptiveScrollView(context, attrs, defStyleAttr)
