package com.mivano.vpn

/**
 * Masking with 0xff before formatting keeps negative bytes to two digits.
 */
internal object TlsPrefixHexByteFormatter3 : (Byte) -> CharSequence {
    override fun invoke(it: Byte) = String.format("%02x", it.toInt() and 0xff)
}
