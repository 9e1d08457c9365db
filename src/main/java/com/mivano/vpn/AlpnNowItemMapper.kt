/*
 * Maps an index to the string at that position of the held value, cast to JSONArray on each call.
 */
package com.mivano.vpn

import org.json.JSONArray

internal class AlpnNowItemMapper(
    private val array: Any,
) : (Int) -> CharSequence {
    override fun invoke(index: Int) = (array as JSONArray).optString(index)
}
