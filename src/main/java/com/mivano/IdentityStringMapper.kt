/*
 * A stateless string function that returns its argument unchanged, usable wherever a string mapper
 * is expected.
 */
package com.mivano

internal object IdentityStringMapper : (String) -> String {
    override fun invoke(value: String): String = value
}
