package com.example.data.web

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * DNS resolution through the system resolver that orders IPv4 addresses before IPv6 ones.
 * The sort is stable, so the resolver's order is kept within each family.
 */
object Ipv4FirstDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
        ipv4First(Dns.SYSTEM.lookup(hostname))

    /**
     * Key 0 sorts IPv4 first: [v6a, v4, v6b] becomes [v4, v6a, v6b].
     */
    fun ipv4First(addresses: List<InetAddress>): List<InetAddress> =
        addresses.sortedBy { if (it is Inet4Address) 0 else 1 }
}
