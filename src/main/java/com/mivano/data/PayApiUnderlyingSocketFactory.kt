/*
 * Hands out pay API sockets from the held network's factory or the platform default. Each
 * createSocket overload passes its arguments unchanged to whichever factory current() picks.
 */
package com.mivano.data

import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Сокеты pay API: из сети [PayApiForcedNetworkHolder], если она выбрана, иначе обычные. Сеть
 * читается при создании каждого сокета.
 */
object PayApiUnderlyingSocketFactory : SocketFactory() {
    /**
     * Read on every call, so setting or clearing the held network affects only sockets created
     * afterwards.
     */
    private fun current(): SocketFactory =
        PayApiForcedNetworkHolder.network?.socketFactory ?: getDefault()

    override fun createSocket(): Socket = current().createSocket()

    override fun createSocket(host: String, port: Int): Socket = current().createSocket(host, port)

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        current().createSocket(host, port, localHost, localPort)

    override fun createSocket(host: InetAddress, port: Int): Socket = current().createSocket(host, port)

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        current().createSocket(address, port, localAddress, localPort)
}
