/*
 * Finds a local IPv4 address and builds the pairing URI that carries a host and port.
 */
package com.lorletec.nexdeck.server

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/** Descoberta de rede e helpers de pareamento. */
object NetworkInfo {

    /** Primeiro endereço IPv4 da máquina local (excluindo loopback). Null se indisponível. */
    fun localIpv4(): String? = try {
        // Takes the first IPv4 address on any interface that is up and not loopback, so the pick
        // follows the enumeration order of interfaces and addresses.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { iface -> Collections.list(iface.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .firstOrNull()
            ?.hostAddress
    } catch (e: Exception) {
        // Any failure during enumeration yields null, the same result as finding no address.
        null
    }

    /** URI `nexdeck://pair` de pareamento. */
    fun pairUri(ip: String, port: Int): String =
        "nexdeck://pair?host=$ip&port=$port"
}
