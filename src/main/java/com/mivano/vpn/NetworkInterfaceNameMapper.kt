/*
 * Maps a NetworkInterface to its name, usable as a function value.
 */
package com.mivano.vpn

import com.mivano.vpn.core.libbox.NetworkInterface

internal object NetworkInterfaceNameMapper : (NetworkInterface) -> CharSequence {
    override fun invoke(it: NetworkInterface) = it.name
}
