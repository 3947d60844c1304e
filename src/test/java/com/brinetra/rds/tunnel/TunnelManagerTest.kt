/*
 * Drives TunnelManager against the pgJniTunnel class in this document, which binds real loopback
 * ports. It checks how each SDK event code changes the code, err, isSuc and isUse of the items
 * that query returns, and which items reach the listener. Each test opens mappings with
 * connectAndCheck and reads them back with query using the same arguments. Events that pgJniTunnel
 * posts arrive on its own thread, so the test polls for them. Events sent straight through
 * sdkCallback() are asserted on the next line, so they must take effect before the call returns.
 */
package com.brinetra.rds.tunnel

import com.brinetra.rds.sdkCallback
import com.brinetra.rds.freePort
import com.brinetra.rds.testUser
import com.brinetra.rds.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class TunnelManagerTest {

    /**
     * These sockets are opened by listening() and closed after each test, so ports held by one
     * test are freed for the next.
     */
    private val sockets = mutableListOf<ServerSocket>()

    /** The SDK is started as login starts it, so its callback is registered. */
    @Before
    fun start() {
        // Stopping first resets a manager left from an earlier test; pgJniTunnel.Stop shuts every
        // mapping and frees its client port before start registers the callback again.
        TunnelManager.stop()
        TunnelManager.start(testUser) { _, _ -> }
    }

    @After
    fun close() {
        // Otherwise a listener from this test would keep collecting items during the next one.
        TunnelManager.removeConnectStateChangeListener()
        sockets.forEach { it.close() }
    }

    /**
     * Port 0 lets the system pick a free loopback port. As a target it accepts the forwarded
     * connection; as a client port it is already taken, so ConnectAdd's bind fails and it posts
     * event 14.
     */
    private fun listening() = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { sockets += it }.localPort

    /**
     * Groups the values that connect and query must both receive, so an item is always looked up
     * under the exact arguments it was added with.
     */
    private class Link(val id: Int, val server: String, val target: Int, val client: Int)

    private fun Link.connect() = TunnelManager.connectAndCheck(id, "g1", server, "127.0.0.1:$target", "127.0.0.1:$client", true, false)

    private fun Link.item() = TunnelManager.query(id, "g1", server, "127.0.0.1:$target", "127.0.0.1:$client", true, false)!!

    /**
     * The code changes on the event thread, so it is awaited rather than read at once.
     */
    private fun Link.awaitCode(code: Int) = waitUntil { item().code == code }

    // Events 10, 18, 14 and 9 as the stand-in really causes them; 11, 7 and 13 delivered as the SDK
    // would. Mapping events act on the items of their client address, 7 and 13 on their peer's.
    @Test
    fun sdkEventsUpdateTheItemsTheyName() {
        // ok gets a listening target and a free client port, so ConnectAdd binds and posts 10.
        // refused binds too, but nothing listens on its target.
        val ok = Link(1, "s1", listening(), freePort())
        val refused = Link(2, "s1", freePort(), freePort())
        // busy's client port is already held, so its bind fails and only event 14 follows.
        val busy = Link(3, "s2", listening(), listening())
        val notified = mutableListOf<TunnelManager.Item>()
        TunnelManager.addConnectStateChangeListener { notified += it }

        assertTrue(ok.connect() && refused.connect() && busy.connect())
        ok.awaitCode(10)
        assertTrue(ok.item().isSuc)
        assertEquals("隧道映射已连接", ok.item().err)
        refused.awaitCode(10)
        // A connection to refused's client port makes forward try its target, which refuses; that
        // posts event 18 with errcode 5.
        Socket("127.0.0.1", refused.client).close()
        refused.awaitCode(18)
        assertEquals("TCP会话连接请求失败 5", refused.item().err)
        busy.awaitCode(14)
        assertEquals("隧道映射的端口已经被使用", busy.item().err)
        assertFalse(busy.item().isSuc)

        // Event 11 names a client address and must flip ok's message and isSuc together.
        sdkCallback().event(11, """{"clientaddr":"127.0.0.1:${ok.client}"}""")
        assertEquals("隧道映射已断开" to false, ok.item().err to ok.item().isSuc)
        TunnelManager.disConnect("g1", "s1", "127.0.0.1:${ok.target}", "127.0.0.1:${ok.client}", true, false)
        ok.awaitCode(9)
        assertEquals("隧道映射删除", ok.item().err)

        // The peer id names server s1 in group g1, so ok and refused turn offline, even though ok
        // was already deleted, while busy on s2 keeps its port message.
        sdkCallback().event(7, """{"peerid":"_DEV_s1@g1"}""")
        assertEquals(listOf("设备已离线", "设备已离线", "隧道映射的端口已经被使用"), listOf(ok, refused, busy).map { it.item().err })

        notified.clear()
        // An event for s2's peer must reach the listener once, carrying only the item of that
        // server.
        sdkCallback().event(13, """{"peerid":"_DEV_s2@g1","type":130,"ipver":"4","addr":"127.0.0.1:7781"}""")
        assertEquals(listOf(busy.item()), notified)
        // pgTunnelSvr0 is the device's own server link, which pgJniTunnel.Start also reports; this
        // type with ipver 6 must give the label read by getOwnConnectVo.
        sdkCallback().event(13, """{"peerid":"pgTunnelSvr0","type":128,"ipver":"6","addr":"[::1]:7781"}""")
        assertEquals("IPV6 内网穿透", TunnelManager.getOwnConnectVo())
    }

    // Two mappings on one client address: switching the second on leaves the first occupied and
    // unused, so later events on that address skip it; switching the first on again swaps them.
    @Test
    fun sharedClientAddressLeavesEarlierMappingOccupied() {
        // Both links get the same client port, so the second ConnectAdd removes and shuts the
        // first mapping before binding again.
        val client = freePort()
        val first = Link(1, "s1", listening(), client)
        val second = Link(2, "s2", listening(), client)
        first.connect()
        first.awaitCode(10)

        second.connect()
        second.awaitCode(10)
        assertEquals(listOf(false, 1001, "被别的应用占用,自动断开"), first.item().let { listOf(it.isUse, it.code, it.err) })
        // Only the item in use receives an event on the shared address; the other keeps code 1001.
        sdkCallback().event(11, """{"clientaddr":"127.0.0.1:$client"}""")
        assertEquals(listOf(1001, 11), listOf(first.item().code, second.item().code))

        // Connecting the first again rebinds the address and must leave the second as the unused,
        // occupied one.
        first.connect()
        first.awaitCode(10)
        assertEquals(listOf(true, false), listOf(first.item().isUse, second.item().isUse))
        assertEquals(1001, second.item().code)
    }
}
