package com.mivano.vpn

/**
 * Always two lowercase digits per byte, e.g. 5 gives "05".
 */
internal object TlsPrefixHexByteFormatter2 : (Byte) -> CharSequence {
    override fun invoke(it: Byte) = String.format("%02x", it.toInt() and 0xff)
}
