package com.mivano.vpn

/**
 * Masking keeps the range 0..255, so byte 10 gives "0a" and -128 gives "80".
 * Masking with 0xff keeps negative bytes to two digits, e.g. -1 gives "ff".
 */
internal object PeerConnHexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte) = String.format("%02x", it.toInt() and 0xff)
}
