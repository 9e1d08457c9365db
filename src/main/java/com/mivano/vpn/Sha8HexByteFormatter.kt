/*
 * Formats one byte as two lowercase hex digits, e.g. 10 gives 0a.
 */
package com.mivano.vpn

internal object Sha8HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte) = "%02x".format(it)
}
