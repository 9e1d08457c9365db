package com.mivano.vpn

/**
 * Masking keeps the range 0..255, so byte 10 gives "0a" and -128 gives "80".
 */
internal object PeerConnHexByteFormatter4 : (Byte) -> CharSequence {
    override fun invoke(it: Byte) = String.format("%02x", it.toInt() and 0xff)
}
