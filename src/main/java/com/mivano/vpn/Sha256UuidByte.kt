/*
 * Negative bytes wrap to unsigned, so -128 gives 80.
 */
package com.mivano.vpn

internal object Sha256UuidByte : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
