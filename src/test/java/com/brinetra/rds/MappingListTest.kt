/*
 * Robolectric tests of the main screen's mapping list: which rows it shows for the logged-in
 * account, and what editing, changing the type of, or deleting a switched-on mapping does to the
 * database and to live port forwarding. Each test first calls main(), which launches the app as
 * testUser and waits on MainFragment. Rows are written to Room through db and switched on through
 * the row's switch, as a user would. Forwarding is checked with real loopback sockets: device()
 * opens a listener that answers "ok", freePorts picks client ports, and mapped() connects to a
 * client port and expects that answer. Every listener goes into servers, which is closed after
 * each test.
 */
package com.brinetra.rds

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinetra.rds.base.view.ActionBar
import com.brinetra.rds.base.view.CommonInputLayout
import com.brinetra.rds.data.entity.getSelectorIds
import com.brinetra.rds.data.room.MoreTunnel
import com.brinetra.rds.data.room.MoreTunnelItem
import com.brinetra.rds.data.room.TunnelBean
import com.brinetra.rds.tunnel.TunnelManager
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MappingListTest {

    private lateinit var activity: MainActivity
    /**
     * Closing these after each test makes the blocked accept() in each device() thread throw,
     * which ends that thread's loop.
     */
    private val servers = mutableListOf<ServerSocket>()

    @Before
    fun syncOff() {
        // Sync is turned off before every test; the one-second pause in main() relies on this.
        Hawk.put("SYNC_KEY", false)
    }

    @After
    fun closeServers() = servers.forEach { it.close() }

    /**
     * Reads on another thread through db, for group g1 and account c1, the pair that testUser logs
     * in with.
     */
    private fun rows(): List<TunnelBean> = db { queryAllSync("g1", "c1") }

    /** A device listener on 127.0.0.1 that answers "ok"; returns its port. */
    private fun device(): Int = ServerSocket(0).also { s ->
        servers += s
        // A daemon thread, so a listener still blocked in accept() does not keep the JVM alive.
        // Each connection gets "ok" and is then closed, and that close is the end of stream that
        // mapped() reads up to.
        thread(isDaemon = true) {
            while (true) try {
                s.accept().use { it.getOutputStream().write("ok".toByteArray()) }
            } catch (e: IOException) {
                // Reached when closeServers closes the socket.
                break
            }
        }
    }.localPort

    /**
     * All n sockets are opened before any is closed, so the n ports differ. Closing them frees the
     * ports for the app to bind as client ports.
     */
    private fun freePorts(n: Int) = List(n) { ServerSocket(0) }.map { s -> s.localPort.also { s.close() } }

    /** True when the local port forwards to a device. */
    private fun mapped(port: Int) = try {
        // readBytes reads until the far end closes. The result is true only when the bytes arrive
        // through the client port from a device() listener. The 3 s timeout bounds a read that
        // never ends.
        Socket("127.0.0.1", port).use { it.soTimeout = 3000; String(it.getInputStream().readBytes()) == "ok" }
    } catch (e: IOException) {
        // A refused connection or a timeout counts as not mapped.
        false
    }

    /**
     * Each pair becomes one MoreTunnelItem, with the device port as server_port and the client
     * port as client_port. For example, 8000 to 18000 gives server 8000, client 18000. The id is
     * null, so the insert assigns c_id. The s_id is -1, the value SyncTest uses for rows that are
     * not from the cloud.
     */
    private fun bean(name: String, vararg pairs: Pair<Int, Int>, account: String = "c1") = TunnelBean(null, -1, "g1", account, name, "srv1",
        "127.0.0.1", "127.0.0.1", TunnelBean.convertJson(MoreTunnel(pairs.map { MoreTunnelItem("${it.first}", "${it.second}") })), 0, false, "", "")

    private fun main(): View {
        activity = launch(testUser)
        waitUntil { activity.top() is MainFragment }
        // With sync off the first-load listener reopens last session's mappings after 1 s; let it
        // pass so that it does not reopen a pair this test drops.
        Thread.sleep(1300)
        // Idles the main looper once, so that work posted during the sleep runs before the view is
        // read.
        waitUntil { true }
        return activity.top()!!.requireView()
    }

    private fun View.listRows(): List<View> {
        val rv = findViewById<RecyclerView>(R.id.recycler_view)
        // Without a measure and layout pass the RecyclerView creates no children and childCount
        // stays 0.
        laidOut(rootView)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Saves a mapping, waits for its row and switches it on as a user does. */
    private fun View.switchedOn(b: TunnelBean): TunnelBean {
        // The test only writes the row; it then waits for the list to pick it up from the
        // database.
        db { replace(b) }
        waitUntil { listRows().any { it.text(R.id.name_tv) == b.name } }
        // The switch acts on ACTION_UP alone, so up() is used rather than performClick.
        listRows().first { it.text(R.id.name_tv) == b.name }.findViewById<Switch>(R.id.open_switch).up()
        // The bean is read back from the database because only the stored copy carries the
        // assigned c_id.
        return rows().first { it.name == b.name }
    }

    /**
     * Looks up the SDK tunnel for one pair by the bean's c_id and the same group, server id and
     * addresses the app used. The asserts treat null as "this pair is not open".
     */
    private fun query(b: TunnelBean, pair: MoreTunnelItem) =
        TunnelManager.query(b.c_id!!, "g1", "srv1", "127.0.0.1:${pair.server_port}", "127.0.0.1:${pair.client_port}", true, false)

    /** Opens the row's edit icon, runs [change] on AddFragment, saves and confirms the ask. */
    private fun View.edit(name: String, change: View.() -> Unit) {
        listRows().first { it.text(R.id.name_tv) == name }.findViewById<View>(R.id.edt_img).performClick()
        val add = activity.top() as AddFragment
        add.requireView().change()
        // Waits just over 500 ms before the confirm click, the same margin PopupAndKickTest leaves
        // for its throttled add button.
        Thread.sleep(550)
        add.requireView().findViewById<View>(R.id.confirm_tv).performClick()
        val ask = ShadowDialog.getLatestDialog()
        // Checks that the dialog is the save-changes ask; edt_tv then accepts it.
        assertEquals("是否保存修改的信息", ask.findViewById<TextView>(R.id.content_tv).text.toString())
        ask.findViewById<View>(R.id.edt_tv).performClick()
        waitUntil { activity.top() is MainFragment }
    }

    /**
     * Shows the account name in the title, then the empty hint whose link opens AddFragment. Once
     * rows exist, only rows of this account appear.
     */
    @Test
    fun listShowsThisAccountsMappingsLive() {
        val main = main()
        assertEquals("c1", main.findViewById<ActionBar>(R.id.action_bar).titleView.text.toString())
        val empty = main.findViewById<TextView>(R.id.empty_tv)
        assertEquals(listOf("当前无自定义映射，新增映射"), visibleText(empty))
        (empty.text as Spanned).getSpans(0, empty.length(), ClickableSpan::class.java).single().onClick(empty)
        assertTrue(activity.top() is AddFragment)
        activity.onBackPressed()
        assertTrue(activity.top() is MainFragment)

        // The c2 row has the same group but another account, so it must not show in c1's list.
        db { replaceAll(listOf(bean("web", 8000 to 18000, 8001 to 18001), bean("other", 8000 to 18002, account = "c2"))) }
        waitUntil { main.listRows().isNotEmpty() }
        // The address column shows the first pair's client port (18000), and the third column
        // counts the pairs (2).
        assertEquals(listOf(listOf("web", "127.0.0.1:18000", "2组映射")),
            main.listRows().map { r -> listOf(R.id.name_tv, R.id.address_tv, R.id.pwd_tv).map { r.text(it) } })
        assertFalse(empty.isShown)
    }

    /**
     * After two pairs are open, the edit removes the second pair and renames the row.
     */
    @Test
    fun editDropsOnlyRemovedPairAndReplacesRow() {
        val main = main()
        val (p1, p2) = listOf(device(), device())
        val (c1, c2) = freePorts(2)
        val old = main.switchedOn(bean("web", p1 to c1, p2 to c2))
        assertTrue(mapped(c1) && mapped(c2))

        main.edit("web") {
            assertEquals("编辑映射", findViewById<ActionBar>(R.id.action_bar).titleView.text.toString())
            // The first pair fills the main port fields; any further pair sits in the
            // more_recyclerview list.
            assertEquals(listOf("web", "srv1", "$p1", "$c1"), listOf(R.id.name_input_layout, R.id.server_id_input_layout,
                R.id.server_port_input_layout, R.id.client_port_input_layout).map { findViewById<CommonInputLayout>(it).getContent() })
            val pairs = findViewById<RecyclerView>(R.id.more_recyclerview)
            laidOut(rootView)
            // The second pair is therefore child 0 of that list.
            assertEquals("$c2", pairs.getChildAt(0).text(R.id.more_client_port_input_layout))
            pairs.getChildAt(0).findViewById<View>(R.id.del_more_p2p_img).performClick()
            findViewById<CommonInputLayout>(R.id.name_input_layout).setContent("web2")
        }
        waitUntil { rows().singleOrNull()?.name == "web2" }
        // The same c_id shows the edit updated the row in place and did not insert a new one.
        assertEquals(old.c_id, rows().single().c_id)
        assertEquals(listOf(MoreTunnelItem("$p1", "$c1")), rows().single().moreTunnels)
        // Only the removed pair stops forwarding. Its SDK tunnel is gone while the kept pair still
        // forwards.
        assertFalse(mapped(c2))
        assertNull(query(old, old.moreTunnels[1]))
        assertTrue(mapped(c1))
        // The c_id stays among the selector ids, the list SyncTest uses to reopen mappings
        // switched on last time.
        assertTrue(getSelectorIds()!!.contains(old.c_id))
        waitUntil { main.listRows().singleOrNull()?.text(R.id.name_tv) == "web2" }
    }

    /**
     * Ticking the http box turns the whole mapping off rather than only some pairs. Saving keeps
     * the row's own name without refusing it as a repeat.
     */
    @Test
    fun editChangingTypeTearsDownWholeTunnelAndKeepsOwnName() {
        val main = main()
        val (p1, p2) = listOf(device(), device())
        val (c1, c2) = freePorts(2)
        val old = main.switchedOn(bean("web", p1 to c1, p2 to c2))
        assertTrue(mapped(c1) && mapped(c2))

        // The name is the row's own: an edit is not refused as a repeat.
        main.edit("web") { findViewById<View>(R.id.http_checkbox).up() }
        waitUntil { rows().single().isHttp }
        // Only connect_type changes, to 1, which is what isHttp reports. The name, c_id and pairs
        // stay as they were.
        assertEquals(old.copy(connect_type = 1), rows().single())
        // Polled, because the ports close asynchronously after the save.
        waitUntil { !mapped(c1) && !mapped(c2) }
        assertTrue(old.moreTunnels.all { query(old, it) == null })
        // Dropped from the selector ids, so the row's switch shows off.
        assertFalse(getSelectorIds()!!.contains(old.c_id))
        waitUntil { main.listRows().isNotEmpty() }
        assertFalse(main.listRows().single().findViewById<Switch>(R.id.open_switch).isChecked)
    }

    /**
     * Delete asks first with the row's name in the text; accepting removes the row, shows a toast
     * and closes the forwarding.
     */
    @Test
    fun deleteAsksThenDisconnectsAndRemovesRow() {
        val main = main()
        val p1 = device()
        val c1 = freePorts(1)[0]
        val old = main.switchedOn(bean("web", p1 to c1))
        assertTrue(mapped(c1))

        main.listRows().single().findViewById<View>(R.id.del_img).performClick()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("确认删除“web”映射信息？", ask.findViewById<TextView>(R.id.content_tv).text.toString())
        ask.findViewById<View>(R.id.edt_tv).performClick()
        // The empty hint returns once the last row is gone.
        waitUntil { rows().isEmpty() && main.findViewById<View>(R.id.empty_tv).isShown }
        // The toast uses a custom view whose text sits in R.id.mTv.
        assertTrue(ShadowToast.showedCustomToast("删除成功", R.id.mTv))
        assertFalse(mapped(c1))
        assertNull(query(old, old.moreTunnels[0]))
        assertFalse(getSelectorIds()!!.contains(old.c_id))
    }
}
