/*
 * Robolectric tests of NetInitDataManager against CloudServer, started on the port named in
 * cloud_base_url. They check how getData merges the cloud's rows into Room, what happens with sync
 * off or the server down, and how upload stores the ids the cloud assigns. The database is reset
 * before each test. item builds a cloud entry as JSON and row builds a local TunnelBean.
 * getDataAndWait and uploadAndWait turn the asynchronous calls into blocking ones by polling with
 * waitUntil.
 */
package com.brinetra.rds.data

import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cloudserver.CloudServer
import com.brinetra.rds.freePort
import com.brinetra.rds.db
import com.brinetra.rds.MainFragment
import com.brinetra.rds.R
import com.brinetra.rds.cloudPort
import com.brinetra.rds.resetDb
import com.brinetra.rds.data.entity.putUserInfo
import com.brinetra.rds.data.entity.setSelectorIds
import com.brinetra.rds.data.net.NetInitDataManager
import com.brinetra.rds.data.room.MoreTunnel
import com.brinetra.rds.data.room.MoreTunnelItem
import com.brinetra.rds.data.room.ServerItem
import com.brinetra.rds.data.room.ServerMorePortItem
import com.brinetra.rds.data.room.TunnelBean
import com.brinetra.rds.launch
import com.brinetra.rds.testUser
import com.brinetra.rds.top
import com.brinetra.rds.waitUntil
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    /**
     * Set only while the server runs, so stopCloud does not stop it twice after a test has stopped
     * it itself.
     */
    private var cloud = false
    @Before
    fun dropDb() = resetDb()

    @After
    fun stopCloud() {
        if (cloud) CloudServer.stop()
    }

    private fun startCloud() {
        CloudServer.start(cloudPort())
        cloud = true
    }

    /**
     * The ports are read as flat pairs. For example, 80, 8080, 81, 8081 gives two items, 80→8080
     * and 81→8081. With no ports the entry has an empty list.
     */
    private fun item(id: Long, name: String, encrypted: Int? = 1, type: Int = 0, vararg ports: Int) =
        Gson().toJsonTree(ServerItem(id, "g1", name, "dev", "127.0.0.1", "127.0.0.1", type, encrypted,
            ports.toList().chunked(2).map { ServerMorePortItem(it[0], it[1]) }, null)).asJsonObject

    /**
     * sId -1 marks a row that did not come from the cloud; any other value is matched to a cloud
     * entry's id.
     */
    private fun row(sId: Long, name: String, ports: String = "", account: String = "c1") =
        TunnelBean(null, sId, "g1", account, name, "dev", "127.0.0.1", "127.0.0.1", ports, 0, false, "", "")

    private fun names(account: String = "c1") = db { queryAllSync("g1", account) }.map { it.name }.toSet()

    private fun getDataAndWait() {
        val done = AtomicBoolean()
        // The listener is registered before getData, so a fast finish is not missed.
        NetInitDataManager.addFirstLoadDataCompleterListener { done.set(true) }
        NetInitDataManager.getData()
        waitUntil { done.get() }
    }

    private fun uploadAndWait(rows: List<TunnelBean>): Pair<Boolean, String> {
        // The callback may run on another thread, so the result is passed back through an
        // AtomicReference.
        val result = AtomicReference<Pair<Boolean, String>>()
        NetInitDataManager.upload(rows) { ok, msg -> result.set(ok to msg) }
        waitUntil { result.get() != null }
        return result.get()
    }

    // Job 11: entering MainFragment merges the cloud's rows and reopens the mapping switched on last time.
    @Test
    fun entrySyncMergesCloudRowsAndReopensSwitchedOnMapping() {
        // This socket acts as the device: the reopened mapping must forward bytes from clientPort
        // to it. The 5 s timeout keeps accept from blocking forever.
        val target = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 5000 }
        val clientPort = freePort()
        startCloud()
        CloudServer.data("g1").addAll(listOf(item(1, "web", 1, 1, 80, 8080), item(2, "ssh2", 1, 0, 22, 2222)))
        putUserInfo(testUser)
        val ports = TunnelBean.convertJson(MoreTunnel(listOf(MoreTunnelItem("${target.localPort}", "$clientPort"))))
        // "ssh" has s_id 2 and must become the cloud's "ssh2". "gone" (3) has no cloud entry and
        // must vanish. "local" (-1) must stay.
        db { replaceAll(listOf(row(2, "ssh"), row(3, "gone"), row(-1, "local", ports))) }
        val local = db { queryAllSync("g1", "c1") }.first { it.name == "local" }
        val sshId = db { queryAllSync("g1", "c1") }.first { it.name == "ssh" }.c_id
        // Marks "local" as switched on last time, so entering MainFragment must reopen it.
        setSelectorIds(mutableListOf(local.c_id!!))
        val activity = launch(testUser)
        waitUntil { activity.top() is MainFragment }
        val list = activity.top()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        fun shown() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name_tv).text.toString() }
        waitUntil { shown().toSet() == setOf("web", "ssh2", "local") }
        // The merge kept ssh's c_id, so the row was updated by server id and not replaced.
        assertEquals(sshId, db { queryAllSync("g1", "c1") }.first { it.s_id == 2L }.c_id)
        waitUntil {
            (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<TextView>(R.id.name_tv).text == "local" }
                .findViewById<Switch>(R.id.open_switch).isChecked
        }
        // A byte written to the client port and read by the device shows the forwarding really
        // reopened.
        Socket("127.0.0.1", clientPort).use { client ->
            target.accept().use { device ->
                client.getOutputStream().write(7)
                assertEquals(7, device.getInputStream().read())
            }
        }
        target.close()
    }

    // Rules of the merge: matched by server id, encryption on unless 0, other accounts and local rows untouched.
    @Test
    fun syncUpdatesByServerIdAndDeletesOnlyOwnServerRows() {
        startCloud()
        // An encrypted value of null counts as on and 0 as off. A type of 1 makes the row http.
        CloudServer.data("g1").addAll(listOf(item(5, "a", null, 1, 80, 8080, 81, 8081), item(6, "b", 0)))
        putUserInfo(testUser)
        // "old" (5) must be updated into "a", and "stale" (7) deleted. "mine" (-1) and account
        // c2's row stay, although the c2 row also has s_id 7.
        db { replaceAll(listOf(row(5, "old"), row(7, "stale"), row(-1, "mine"), row(7, "other", account = "c2"))) }
        val oldId = db { queryAllSync("g1", "c1") }.first { it.name == "old" }.c_id

        getDataAndWait()
        val rows = db { queryAllSync("g1", "c1") }.associateBy { it.name }
        assertEquals(setOf("a", "b", "mine"), rows.keys)
        val a = rows.getValue("a")
        assertEquals(oldId, a.c_id)
        assertTrue(a.encrypted && a.isHttp)
        assertEquals(listOf(MoreTunnelItem("80", "8080"), MoreTunnelItem("81", "8081")), a.moreTunnels)
        val b = rows.getValue("b")
        assertEquals(6L, b.s_id)
        assertFalse(b.encrypted)
        assertEquals("c1", b.account)
        assertEquals(setOf("other"), names("c2"))

        // An empty cloud list deletes every server row of c1 but keeps the local one.
        CloudServer.data("g1").clear()
        getDataAndWait()
        assertEquals(setOf("mine"), names())
    }

    // Sync off fetches nothing, a server that is down is logged; both still release the listener.
    @Test
    fun syncOffOrServerDownKeepsRowsAndStillFiresListener() {
        startCloud()
        CloudServer.data("g1").add(item(1, "web"))
        putUserInfo(testUser)
        db { replace(row(3, "srv")) }

        // With sync closed, getData fetches nothing yet still fires the first-load listener.
        NetInitDataManager.closeSync()
        getDataAndWait()
        assertEquals(setOf("srv"), names())

        // With the server down and sync on, the rows are kept and the failure is logged under tag
        // "***".
        CloudServer.stop()
        cloud = false
        NetInitDataManager.openSync()
        getDataAndWait()
        assertEquals(setOf("srv"), names())
        assertTrue(ShadowLog.getLogsForTag("***").any { it.msg.contains("getData 异常了") })
    }

    // Job 12: rows are put to the cloud, new rows take the ids it gave, an unreachable server reports an error.
    @Test
    fun uploadStoresServerIdsAndReportsErrors() {
        startCloud()
        CloudServer.data("g1").add(item(4, "known"))
        putUserInfo(testUser)
        val ports = TunnelBean.convertJson(MoreTunnel(listOf(MoreTunnelItem("80", "8080"))))
        db { replaceAll(listOf(row(4, "known"), row(-1, "n1", ports), row(-1, "n2", ports))) }

        // A successful upload reports true with an empty message.
        assertEquals(true to "", uploadAndWait(db { queryAllSync("g1", "c1") }))
        val cloudIds = CloudServer.data("g1").associate { it["appName"].asString to it["id"].asLong }
        assertEquals(3, cloudIds.size)
        // Three distinct ids are stored, and each local row now holds the id the cloud gave it,
        // including the two that had -1.
        assertEquals(3, cloudIds.values.toSet().size)
        assertEquals(cloudIds, db { queryAllSync("g1", "c1") }.associate { it.name to it.s_id })
        val n1 = CloudServer.data("g1").first { it["appName"].asString == "n1" }
        // Ports are sent as numbers, and encrypted is 0 because row() stores encrypted as false.
        assertEquals("[{\"serverPort\":80,\"clientPort\":8080}]", n1["ports"].toString())
        assertEquals(0, n1["encrypted"].asInt)

        CloudServer.stop()
        cloud = false
        // With the server stopped, the upload reports false and a non-empty message.
        val failed = uploadAndWait(db { queryAllSync("g1", "c1") })
        assertFalse(failed.first)
        assertTrue(failed.second.isNotEmpty())
    }
}
