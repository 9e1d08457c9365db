package com.mivano.vpn

/**
 * Masking with 0xff makes negative bytes unsigned, e.g. -2 gives "fe".
 */
internal object TlsPrefixHexByteFormatter1 : (Byte) -> CharSequence {
    override fun invoke(it: Byte) = String.format("%02x", it.toInt() and 0xff)
}
