package com.mivano.vpn

/** Two-digit uppercase hex for peer bytes. */
internal object PeerHexIntFormat : (Int) -> CharSequence {
    /**
     * Two digits only for 0..255; -1 would print FFFFFFFF.
     */
    override fun invoke(it: Int): CharSequence = "%02X".format(it)
}
