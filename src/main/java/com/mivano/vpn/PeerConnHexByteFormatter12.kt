package com.mivano.vpn

/**
 * Masking with 0xff keeps negative bytes to two digits, e.g. -1 gives "ff".
 */
internal object PeerConnHexByteFormatter12 : (Byte) -> CharSequence {
    override fun invoke(it: Byte) = String.format("%02x", it.toInt() and 0xff)
}
