package com.mivano.vpn

/**
 * Masking with 0xff makes negative bytes unsigned, e.g. -2 gives "fe".
 * Always two lowercase digits per byte, e.g. 5 gives "05".
 */
internal object TlsPrefixHexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte) = String.format("%02x", it.toInt() and 0xff)
}
