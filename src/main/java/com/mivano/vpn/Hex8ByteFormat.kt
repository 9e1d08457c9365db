package com.mivano.vpn

/** Two-digit lowercase hex for one byte. */
internal object Hex8ByteFormat : (Byte) -> CharSequence {
    /**
     * %x on a Byte adds 256 when negative, so output is always two digits: 10 gives 0a, -1 gives
     * ff.
     */
    override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
