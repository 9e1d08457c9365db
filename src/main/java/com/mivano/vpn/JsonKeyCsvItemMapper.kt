/*
 * Maps an index to the string at that position of the held JSONArray.
 */
package com.mivano.vpn

import org.json.JSONArray

internal class JsonKeyCsvItemMapper(
    private val array: JSONArray,
) : (Int) -> CharSequence {
    override fun invoke(index: Int) = array.optString(index)
}
