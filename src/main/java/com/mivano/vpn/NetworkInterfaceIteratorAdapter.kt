/*
 * Exposes a Kotlin iterator of NetworkInterface through the libbox NetworkInterfaceIterator
 * interface, passing hasNext and next straight through to it.
 */
package com.mivano.vpn

import com.mivano.vpn.core.libbox.NetworkInterface
import com.mivano.vpn.core.libbox.NetworkInterfaceIterator

class NetworkInterfaceIteratorAdapter(
    private val iterator: Iterator<NetworkInterface>,
) : NetworkInterfaceIterator {
    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): NetworkInterface = iterator.next()
}
