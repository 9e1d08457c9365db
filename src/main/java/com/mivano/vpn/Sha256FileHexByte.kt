/*
 * Formats one byte as two lowercase hex digits; -1 gives ff.
 */
package com.mivano.vpn

internal object Sha256FileHexByte : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
