/*
 * Resolves host names and relays raw DNS packets over plain UDP port 53, with each socket bound to
 * a given Android Network. resolveIpv4First builds its own queries, first for A records and then
 * for AAAA, and tries the preferred servers before the three fixed fallbacks; for each record type
 * it stops at the first server that returns addresses. parseAnswers walks the reply bytes to pull
 * out the IPv4 and IPv6 addresses. forwardWireQuery sends the caller's packet unchanged and
 * returns the first reply whose ID matches. The object holds no mutable state, and each query
 * opens and closes its own socket.
 */
package com.mivano.vpn

import android.net.Network
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.ThreadLocalRandom

/** DNS over UDP: try each address in list until non-empty parse; order queries A then AAAA. */
internal object UdpDnsClient {

    /**
     * These are tried after the preferred servers in both public methods; each entry is a literal
     * IP, so getByName parses it without a lookup.
     */
    private val fallbackDns = listOf("8.8.8.8", "1.1.1.1", "9.9.9.9")

    private fun buildQuery(domain: String, qtype: Int): Pair<Int, ByteArray> {
        // The ID lies in 1..0xfffe because the upper bound is exclusive, and it is written
        // big-endian into bytes 0-1; parseAnswers discards any reply carrying a different ID.
        val id = ThreadLocalRandom.current().nextInt(1, 0xffff)
        val qname = encodeQname(domain)
        // The packet is a 12-byte header, then the encoded name, then a 2-byte type and a 2-byte
        // class.
        val out = ByteArray(12 + qname.size + 4)
        out[0] = (id shr 8).toByte()
        out[1] = (id and 0xff).toByte()
        // 0x01 in byte 2 sets only the recursion-desired flag; bytes 4-5 declare one question, and
        // the remaining counts stay zero.
        out[2] = 0x01
        out[3] = 0x00
        out[4] = 0
        out[5] = 1
        out[6] = 0
        out[7] = 0
        out[8] = 0
        out[9] = 0
        System.arraycopy(qname, 0, out, 12, qname.size)
        val t = 12 + qname.size
        out[t] = (qtype shr 8).toByte()
        out[t + 1] = (qtype and 0xff).toByte()
        // Class 1 is IN.
        out[t + 2] = 0
        out[t + 3] = 1
        return id to out
    }

    private fun encodeQname(domain: String): ByteArray {
        val bos = ByteArrayOutputStream()
        // Empty labels are dropped, so "a..b" encodes like "a.b"; "ex.com" becomes
        // 2,'e','x',3,'c','o','m',0.
        domain.split('.').filter { it.isNotEmpty() }.forEach { label ->
            val b = label.toByteArray(Charsets.UTF_8)
            // The IllegalArgumentException thrown here is raised by buildQuery, which
            // resolveIpv4First calls outside runCatching, so it reaches that method's caller.
            require(b.size <= 63) { "label too long" }
            bos.write(b.size)
            bos.write(b)
        }
        bos.write(0)
        return bos.toByteArray()
    }

    private fun parseAnswers(data: ByteArray, expectedId: Int): List<InetAddress> {
        if (data.size < 12) return emptyList()
        val id = ((data[0].toInt() and 0xff) shl 8) or (data[1].toInt() and 0xff)
        if (id != expectedId) return emptyList()
        // RCODE is the low four bits of byte 3; any nonzero value yields an empty list, so the
        // caller moves on to the next server.
        val rcode = data[3].toInt() and 0x0f
        if (rcode != 0) return emptyList()
        val qd = ((data[4].toInt() and 0xff) shl 8) or (data[5].toInt() and 0xff)
        val an = ((data[6].toInt() and 0xff) shl 8) or (data[7].toInt() and 0xff)
        var p = 12
        // Each question entry is skipped as its name plus 4 bytes of type and class.
        repeat(qd) {
            if (p >= data.size) return emptyList()
            p = skipName(data, p) + 4
            if (p > data.size) return emptyList()
        }
        val out = mutableListOf<InetAddress>()
        repeat(an) {
            // return@repeat ends only the current iteration, so truncated data stops collection
            // while keeping the addresses already found.
            if (p >= data.size) return@repeat
            p = skipName(data, p)
            // A fixed 10 bytes follow the name: type (2), class (2), TTL (4) and rdlength (2),
            // which is why the type is read at p and rdlen at p+8.
            if (p + 10 > data.size) return@repeat
            val type = ((data[p].toInt() and 0xff) shl 8) or (data[p + 1].toInt() and 0xff)
            val rdlen = ((data[p + 8].toInt() and 0xff) shl 8) or (data[p + 9].toInt() and 0xff)
            p += 10
            if (p + rdlen > data.size) return@repeat
            when (type) {
                1 -> { // A
                    if (rdlen == 4) {
                        val b = data.copyOfRange(p, p + 4)
                        // A 4-byte array yields an Inet4Address and a 16-byte array an
                        // Inet6Address; a record with any other length is skipped, but p still
                        // advances past it.
                        out.add(InetAddress.getByAddress(null, b))
                    }
                    p += rdlen
                }
                28 -> { // AAAA
                    if (rdlen == 16) {
                        val b = data.copyOfRange(p, p + 16)
                        out.add(InetAddress.getByAddress(null, b))
                    }
                    p += rdlen
                }
                else -> p += rdlen
            }
        }
        return out
    }

    /**
     * Returns the offset just after a name. A zero byte ends the name at p+1; a length byte with
     * its top two bits set, such as 0xC0 0x0C, is a compression pointer taking two bytes and is
     * not followed. If the data runs out, the result is data.size.
     */
    private fun skipName(data: ByteArray, start: Int): Int {
        var p = start
        while (p < data.size) {
            val len = data[p].toInt() and 0xff
            if (len == 0) return p + 1
            if ((len and 0xc0) == 0xc0) {
                return p + 2
            }
            p += 1 + len
        }
        return data.size
    }

    private fun udpQuery(
        network: Network,
        dns: InetAddress,
        query: ByteArray,
        queryId: Int,
        timeoutMs: Int,
    ): List<InetAddress> {
        // bindSocket sends the traffic over the given network, and soTimeout makes receive throw
        // after timeoutMs; callers absorb that through runCatching.
        val sock = DatagramSocket()
        try {
            sock.soTimeout = timeoutMs
            network.bindSocket(sock)
            sock.send(DatagramPacket(query, query.size, dns, 53))
            val buf = ByteArray(4096)
            val pkt = DatagramPacket(buf, buf.size)
            sock.receive(pkt)
            val actual = buf.copyOf(pkt.length)
            return parseAnswers(actual, queryId)
        } finally {
            runCatching { sock.close() }
        }
    }

    private fun udpRawQuery(
        network: Network,
        dns: InetAddress,
        query: ByteArray,
        timeoutMs: Int,
    ): ByteArray {
        val sock = DatagramSocket()
        try {
            sock.soTimeout = timeoutMs
            network.bindSocket(sock)
            sock.send(DatagramPacket(query, query.size, dns, 53))
            val buf = ByteArray(4096)
            val pkt = DatagramPacket(buf, buf.size)
            sock.receive(pkt)
            return buf.copyOf(pkt.length)
        } finally {
            runCatching { sock.close() }
        }
    }

    /**
     * Forwards a DNS query packet to the given DNS servers and returns the raw wire response.
     * Unlike resolveIpv4First, this preserves the original packet semantics (TXT, PTR, etc.).
     */
    fun forwardWireQuery(
        network: Network,
        query: ByteArray,
        preferredDns: List<InetAddress>,
        timeoutMs: Int,
    ): ByteArray? {
        if (query.size < 12) return null
        val queryId = ((query[0].toInt() and 0xff) shl 8) or (query[1].toInt() and 0xff)
        // The linked set keeps insertion order and drops duplicates, so a fallback server already
        // listed as preferred is tried once, at its earlier place.
        val ordered = linkedSetOf<InetAddress>()
        ordered.addAll(preferredDns)
        fallbackDns.forEach { ip -> runCatching { ordered.add(InetAddress.getByName(ip)) } }
        if (ordered.isEmpty()) return null
        for (server in ordered) {
            val resp = runCatching {
                udpRawQuery(network, server, query, timeoutMs)
            }.getOrNull() ?: continue
            if (resp.size < 12) continue
            val respId = ((resp[0].toInt() and 0xff) shl 8) or (resp[1].toInt() and 0xff)
            // Only the ID is checked; the rest of the reply is returned as received.
            if (respId != queryId) continue
            return resp
        }
        return null
    }

    /**
     * Resolves [domain] using DNS servers on the given [network]. Tries [preferredDns]
     * first, then falls back to public resolvers. Returns unique addresses, IPv4 ones
     * first, then the rest.
     */
    fun resolveIpv4First(
        network: Network,
        domain: String,
        perQueryTimeoutMs: Int,
        preferredDns: List<InetAddress> = emptyList(),
    ): List<InetAddress> {
        // " example.com. " becomes "example.com".
        val d = domain.trim().trim('.')
        if (d.isEmpty()) return emptyList()
        val ordered = linkedSetOf<InetAddress>()
        ordered.addAll(preferredDns)
        fallbackDns.forEach { ip -> runCatching { ordered.add(InetAddress.getByName(ip)) } }
        if (ordered.isEmpty()) return emptyList()

        val resolved = LinkedHashSet<InetAddress>()
        // Types 1 (A) and 28 (AAAA) are queried separately, with a fresh ID on each attempt; a
        // failure or an empty answer moves on to the next server.
        for (qtype in listOf(1, 28)) {
            for (server in ordered) {
                val (id, pkt) = buildQuery(d, qtype)
                val got = runCatching { udpQuery(network, server, pkt, id, perQueryTimeoutMs) }.getOrNull()
                if (!got.isNullOrEmpty()) {
                    resolved.addAll(got)
                    break
                }
            }
        }
        val all = resolved.toList()
        // IPv4 addresses come first and the rest follow, each group in the order it was found.
        val v4 = all.filterIsInstance<Inet4Address>()
        val v6 = all.filterNot { it is Inet4Address }
        return v4 + v6
    }
}
