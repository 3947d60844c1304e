/*
 * Tests Tunnel end to end through pgJniTunnel's forwarding. A Device echo server plays the remote
 * port, and a mapping counts as working when the first line read through the address Tunnel hands
 * out is that device's greeting. getUrl maps a fixed device port, 18316 for the "yaj" barcode and
 * 18317 for "yln", to a local port in the 150xx range. getRemoteDeskUrl maps any device port to a
 * local port from 15501 up. The tests cover state queries, reuse for the same peer, remapping for
 * a new peer, and teardown through disConnect and stopRemoteDesk.
 */
package com.brinetra.rds.tunnel

import com.brinetra.rds.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TunnelTest {

    /** The device side: greets each connection with "dev<port>", then echoes lines. */
    private class Device(at: Int) : Closeable {
        /**
         * reuseAddress is set before bind, so a fixed port such as 18316 can be bound again soon
         * after an earlier test closed it.
         */
        val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", at)) }
        /**
         * With at = 0 the system picks the port, so it is read back after binding.
         */
        val port = server.localPort

        init {
            thread(isDaemon = true) {
                while (true) {
                    // close() makes accept throw, which ends the loop; daemon threads never keep
                    // the test JVM alive.
                    val s = try { server.accept() } catch (e: IOException) { break }
                    thread(isDaemon = true) {
                        s.use {
                            val out = it.getOutputStream().bufferedWriter()
                            // The greeting names the port, so a test can tell which device a
                            // mapping reaches.
                            out.write("dev$port\n"); out.flush()
                            // Every line is echoed until the peer closes; use then closes the
                            // socket.
                            it.getInputStream().bufferedReader().forEachLine { line -> out.write("$line\n"); out.flush() }
                        }
                    }
                }
            }
        }

        override fun close() = server.close()
    }

    private fun open(url: String) = Socket().apply {
        val (host, port) = url.removePrefix("http://").split(":")
        // The two-second connect and read timeouts make a dead mapping fail fast instead of
        // hanging the test.
        connect(InetSocketAddress(host, port.toInt()), 2000)
        soTimeout = 2000
    }

    /** The greeting read through [url], or null when nothing is mapped there. */
    private fun greeting(url: String): String? =
        try { open(url).use { it.getInputStream().bufferedReader().readLine() } } catch (e: IOException) { null }

    private fun port(url: String) = url.substringAfterLast(":").toInt()

    @Before
    fun init() = Tunnel.init(RuntimeEnvironment.getApplication())

    // Job 15: a local address reaches the device port of the barcode's prefix; states follow the SDK's events.
    @Test
    fun getUrlReachesDevicePortAndRemoteDeskMaps() {
        Device(18316).use { device ->
            Device(0).use { desk ->
                assertFalse(Tunnel.isAllowRequest("yaj1001"))
                val url = Tunnel.getUrl("yaj1001", null, "peer-1")!!
                assertTrue(url, url.matches(Regex("http://127\\.0\\.0\\.1:150\\d\\d")))
                assertEquals("dev18316", greeting(url))
                // Permission follows event 10, which is posted asynchronously, so the test waits
                // for it.
                waitUntil { Tunnel.isAllowRequest("yaj1001") }
                assertTrue(Tunnel.isConnected("yaj1001"))
                assertEquals("IPV4局域网直连", Tunnel.getType("yaj1001"))
                assertEquals("隧道映射已连接", Tunnel.getEvent(10))

                // The remote-desk address maps the second device's own port through the same
                // barcode and peer.
                val deskUrl = Tunnel.getRemoteDeskUrl("yaj1001", desk.port, null, "peer-1")!!
                assertTrue(deskUrl, port(deskUrl) >= 15501)
                assertEquals("dev${desk.port}", greeting(deskUrl))
                waitUntil { Tunnel.isRemoteDeskAllowRequest("yaj1001", desk.port) }

                Tunnel.stopRemoteDesk("yaj1001", desk.port)
                Tunnel.disConnect("yaj1001")
                // Once the mappings are deleted, nothing listens on either address, so connecting
                // fails and greeting returns null.
                assertNull(greeting(url))
                assertNull(greeting(deskUrl))
                assertFalse(Tunnel.isConnected("yaj1001"))
                // Event 9, posted by ConnectLocalDelete, must end both the request permission and
                // the desk's state.
                waitUntil { !Tunnel.isAllowRequest("yaj1001") && Tunnel.getRemoteDeskConnectSate("yaj1001", desk.port) == 9 }
                assertEquals("P2P连接失败,状态9", Tunnel.getType("yaj1001"))
            }
        }
    }

    // The address is kept for the same peer; a new peer id re-maps it and is then the one kept.
    @Test
    fun urlReusedForSamePeerAndRemappedForNewPeer() {
        Device(18317).use {
            val url = Tunnel.getUrl("yln2001", null, "peer-a")!!
            // The same peer id gives back the same address string, without remapping.
            assertEquals(url, Tunnel.getUrl("yln2001", null, "peer-a"))
            // A new peer id remaps the address; the later getUrl for peer-b, made while a
            // connection is open, must keep that connection usable.
            val url2 = Tunnel.getUrl("yln2001", null, "peer-b")!!
            assertTrue(Tunnel.isConnected("yln2001"))
            open(url2).use { s ->
                val input = s.getInputStream().bufferedReader()
                assertEquals("dev18317", input.readLine())
                assertEquals(url2, Tunnel.getUrl("yln2001", null, "peer-b"))
                // An echoed line proves that data flows both ways through the live mapping.
                s.getOutputStream().write("still\n".toByteArray())
                assertEquals("still", input.readLine())
            }
            Tunnel.disConnect("yln2001")
        }
    }

    // Remote-desk addresses count up from 15501, are reused for the same peer and dropped for a new one.
    @Test
    fun remoteDeskPortsCountFrom15501AndResetForNewPeer() {
        Device(0).use { a ->
            Device(0).use { b ->
                val d1 = Tunnel.getRemoteDeskUrl("yan3001", a.port, null, "peer-x")!!
                val d2 = Tunnel.getRemoteDeskUrl("yan3001", b.port, null, "peer-x")!!
                assertTrue(d1, d1.matches(Regex("127\\.0\\.0\\.1:15\\d\\d\\d")) && port(d1) >= 15501)
                // Two desks of one peer take consecutive ports, for example 15501 and then 15502.
                assertEquals(port(d1) + 1, port(d2))
                // Asking again for the same device port and peer returns the first address.
                assertEquals(d1, Tunnel.getRemoteDeskUrl("yan3001", a.port, null, "peer-x"))
                assertEquals("dev${b.port}", greeting(d2))
                // A new peer drops both earlier desks, so the barcode's map holds only a.port with
                // the new address.
                val d3 = Tunnel.getRemoteDeskUrl("yan3001", a.port, null, "peer-y")!!
                assertNotEquals(d1, d3)
                assertEquals(mapOf(a.port to d3), Tunnel.getRemoteDeskPortsByBarcode("yan3001"))
                // The dropped addresses no longer accept connections.
                assertNull(greeting(d1))
                assertNull(greeting(d2))
                assertEquals("dev${a.port}", greeting(d3))
                Tunnel.stopRemoteDesk("yan3001", a.port)
                // stopRemoteDesk closes the last remaining desk address.
                assertNull(greeting(d3))
            }
        }
    }
}
