/*
 * Finds sync servers on the local network by sending a UDP probe and collecting JSON replies for a
 * set time. Each discover call runs on the IO dispatcher, opens and closes its own socket, and
 * returns one server per ip:port in first-seen order. No state is kept between calls.
 */
package com.privevia.app.sync

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DiscoveryService {
    /**
     * timeoutMs bounds only the listening loop; because a receive can block for up to 500 ms after
     * the deadline check, a call may run about 500 ms past it.
     */
    suspend fun discover(timeoutMs: Int = 2500): List<DiscoveredSyncServer> = withContext(Dispatchers.IO) {
        val servers = linkedMapOf<String, DiscoveredSyncServer>()
        DatagramSocket(null).use { socket ->
            socket.reuseAddress = true
            socket.broadcast = true
            socket.soTimeout = 500
            // Port 0 picks any free local port; probes go out from it, so replies sent back to the
            // sender arrive here.
            socket.bind(InetSocketAddress(0))
            val payload = DISCOVERY_MESSAGE.toByteArray(Charsets.UTF_8)
            // Broadcast the probe on common subnets (or the addresses the system property names);
            // send failures are ignored
            (System.getProperty(ADDRESSES_PROPERTY)?.split(',')?.map { InetAddress.getByName(it.trim()) } ?: listOf(
                InetAddress.getByName("255.255.255.255"),
                InetAddress.getByName("192.168.1.255"),
                InetAddress.getByName("192.168.0.255"),
                InetAddress.getByName("10.255.255.255"),
                InetAddress.getByName("172.16.255.255")
            )).forEach { address ->
                runCatching {
                    val packet = DatagramPacket(payload, payload.size, address, DISCOVERY_PORT)
                    socket.send(packet)
                }
            }

            // Collect replies until the deadline, keyed by ip:port so duplicates collapse
            val buffer = ByteArray(4096)
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                // Receive timeouts, malformed JSON and other errors all fall into the empty catch,
                // so the loop simply rechecks the deadline.
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    // A reply longer than the 4096-byte buffer is cut short, which normally makes
                    // this parse fail, and the reply is then dropped.
                    val json = JSONObject(String(packet.data, 0, packet.length, Charsets.UTF_8))
                    val ip = json.optString("ip", packet.address.hostAddress.orEmpty())
                    val port = json.optInt("port", 18520)
                    val url = json.optString("url", "http://$ip:$port")
                    val server = DiscoveredSyncServer(
                        deviceId = json.optString("deviceId", ""),
                        deviceName = json.optString("deviceName", ip),
                        ip = ip,
                        port = port,
                        version = json.optString("version", ""),
                        workspaceName = json.optString("workspaceName", ""),
                        url = url,
                        trustToken = json.optString("trustToken", "")
                    )
                    // A later reply from the same ip:port replaces the stored server but keeps its
                    // original place in the ordered map.
                    servers["$ip:$port"] = server
                } catch (_: Exception) {
                }
            }
        }
        servers.values.toList()
    }

    companion object {
        /**
         * Each probe is sent to this port on every target address.
         */
        const val DISCOVERY_PORT = 18521
        private const val DISCOVERY_MESSAGE = "PRIVEVIA_DISCOVER"
        /** Comma-separated probe addresses, e.g. "127.0.0.1" for runs and tests on one machine. */
        const val ADDRESSES_PROPERTY = "privevia.discovery.addresses"
    }
}
