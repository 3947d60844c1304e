/*
 * Robolectric tests of adding a tunnel mapping through the UI. Each test launches logged in as
 * testUser, opens AddFragment through the action bar popup, fills the form and checks what reaches
 * the Room rows for group g1 and client c1, and what the main list shows. fill sets all six
 * fields, tap waits past the click throttle before clicking, and morePair drives the extra
 * port-pair dialog. The tests cover saving with an extra pair, flags and a bound app; refusing bad
 * addresses, a repeated name and out-of-range ports; and the extra pair dialog's checks and edits.
 */
package com.brinetra.rds

import android.app.Dialog
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinetra.rds.base.view.ActionBar
import com.brinetra.rds.base.view.CommonInputLayout
import com.brinetra.rds.data.room.MoreTunnelItem
import com.brinetra.rds.data.room.TunnelBean
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AddMappingTest {

    /**
     * Set by openAdd, which every test calls first; the other helpers and assertions read it.
     */
    private lateinit var activity: MainActivity

    /** Room refuses the main thread, which is the test's own. */
    @Before
    fun syncOff() {
        // Stored before the activity launches, so MainFragment already finds sync off on its first
        // entry.
        Hawk.put("SYNC_KEY", false)
    }

    /** Logged in, then the popup's "新建映射". */
    private fun openAdd(): View {
        activity = launch(testUser)
        // The saved user logs in on launch, so the test waits for the main screen before using its
        // action bar.
        waitUntil { activity.top() is MainFragment }
        activity.top()!!.requireView().findViewById<ActionBar>(R.id.action_bar).addView.performClick()
        // The add button opens a popup window. Its first child is the "新建映射" entry, and its text
        // is checked before it is clicked.
        val popup = shadowOf(App.INSTANCE).latestPopupWindow
        assertEquals("新建映射", visibleText(popup.contentView).first())
        (popup.contentView as ViewGroup).getChildAt(0).performClick()
        assertTrue(activity.top() is AddFragment)
        return activity.top()!!.requireView()
    }

    private fun View.input(id: Int, text: String) = findViewById<CommonInputLayout>(id).setContent(text)

    private fun View.fill(name: String = "web", server: String = "127.0.0.1", client: String = "127.0.0.1") {
        input(R.id.name_input_layout, name)
        input(R.id.server_id_input_layout, "srv1")
        input(R.id.server_address_input_layout, server)
        input(R.id.server_port_input_layout, "8000")
        input(R.id.client_address_input_layout, client)
        input(R.id.client_port_input_layout, "18000")
    }

    /** addClick lets one click through per 500 ms. */
    private fun View.tap(id: Int) {
        // 550 ms is longer than the 500 ms throttle window, so two taps in a row both get through.
        Thread.sleep(550)
        findViewById<View>(id).performClick()
        waitUntil { true }
    }

    private fun rows(rv: RecyclerView): List<View> {
        // Lays out the whole tree first, so the RecyclerView has created its child rows before
        // they are read.
        laidOut(rv.rootView)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The extra pair dialog: fills its two ports and taps OK; returns the dialog. */
    private fun morePair(server: String, client: String, dialog: Dialog = ShadowDialog.getLatestDialog()): Dialog {
        dialog.findViewById<CommonInputLayout>(R.id.more_server_port_input_layout).setContent(server)
        dialog.findViewById<CommonInputLayout>(R.id.more_client_port_input_layout).setContent(client)
        // Returns the same dialog so the caller can check isShowing; the dialog closes only when
        // both ports pass its checks.
        dialog.findViewById<View>(R.id.btnOKFl).performClick()
        return dialog
    }

    @Test
    fun createMappingWithExtraPairAndBoundApp() {
        // Installs an app labelled "Viewer", so the app picker lists at least the built-in browser
        // and this one, hence the wait for two items below.
        shadowOf(App.INSTANCE.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.viewer"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.viewer"; nonLocalizedLabel = "Viewer" }
        })
        val add = openAdd()
        add.fill()
        add.findViewById<View>(R.id.http_checkbox).up()
        add.findViewById<View>(R.id.y_encryption_checkbox).up()
        add.tap(R.id.add_more_p2p_layout)
        // A valid pair closes the dialog.
        assertFalse(morePair("8001", "18001").isShowing)

        add.tap(R.id.bind_bg_view)
        val apps = activity.supportFragmentManager.findFragmentByTag("AppsFragment") as AppsFragment
        val grid = apps.requireView().findViewById<RecyclerView>(R.id.apps_recyclerview)
        waitUntil { (grid.adapter?.itemCount ?: 0) >= 2 }
        val names = rows(grid).associateBy { it.findViewById<TextView>(R.id.app_name_tv).text.toString() }
        // The built-in browser entry comes first, ahead of installed apps.
        assertEquals("内置浏览器", names.keys.first())
        names.getValue("Viewer").performClick()
        assertEquals("Viewer", add.findViewById<TextView>(R.id.bind_app_tv).text.toString())

        assertTrue(add.findViewById<View>(R.id.confirm_tv).isEnabled)
        add.tap(R.id.confirm_tv)
        // Waits for both the saved row and the return to MainFragment, since saving ends by going
        // back to the list.
        waitUntil { db { queryAllSync("g1", "c1") }.isNotEmpty() && activity.top() is MainFragment }
        val row = db { queryAllSync("g1", "c1") }.single()
        assertEquals(listOf("web", "srv1", "127.0.0.1", "127.0.0.1", "com.example.viewer", "Viewer"),
            listOf(row.name, row.server_id, row.server_address, row.client_address, row.bind_app_pack_name, row.bind_app_name))
        // The main pair is stored as the first entry of moreTunnels, followed by each extra pair
        // in the order it was added.
        assertEquals(listOf(MoreTunnelItem("8000", "18000"), MoreTunnelItem("8001", "18001")), row.moreTunnels)
        assertTrue(row.isHttp && row.encrypted)
        val list = activity.top()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { rows(list).isNotEmpty() }
        // Each list row shows the name, the client address with the main client port, and the
        // number of pairs: 2 here, the main pair plus one extra.
        assertEquals(listOf("web", "127.0.0.1:18000", "2组映射"), listOf(R.id.name_tv, R.id.address_tv, R.id.pwd_tv).map {
            rows(list)[0].findViewById<TextView>(it).text.toString()
        })
    }

    @Test
    fun invalidAddressAndRepeatedNameAreRefused() {
        val add = openAdd()
        // Inserts a row named "web" for g1/c1 directly; the null id lets SQLite assign c_id.
        db { replace(TunnelBean(null, -1, "g1", "c1", "web", "s", "127.0.0.1", "127.0.0.1", "", 0, false, "", "")) }
        // Waits until MainFragment's list holds the inserted row, so its duplicate-name check can
        // see it.
        waitUntil { activity.findFragment(MainFragment::class.java)!!.isRepeatName("web") }

        // The last part, 256, is above the 255 limit of IPAddressValidator, so the server address
        // is refused.
        add.fill(name = "web2", server = "127.0.0.256")
        add.tap(R.id.confirm_tv)
        assertEquals("请输入有效的服务端地址", ShadowToast.getTextOfLatestToast())
        // "127.0.0" has three parts and fails the four-part pattern; the server address is valid
        // again.
        add.fill(name = "web2", client = "127.0.0")
        add.tap(R.id.confirm_tv)
        assertEquals("请输入有效的客户端地址", ShadowToast.getTextOfLatestToast())
        // Both addresses are valid now, so only the name check can fail, because "web" is taken.
        add.fill(name = "web")
        add.tap(R.id.confirm_tv)
        assertEquals("重复的应用名称！！！", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.top() is AddFragment)
        // None of the three refused taps saved a row; only the inserted one exists.
        assertEquals(1, db { queryAllSync("g1", "c1") }.size)

        // A main port over 65535 keeps the button off.
        add.input(R.id.server_port_input_layout, "70000")
        assertFalse(add.findViewById<View>(R.id.confirm_tv).isEnabled)

        // The refused tries left nothing behind: the saved row has just the main pair.
        add.fill(name = "web2")
        add.tap(R.id.confirm_tv)
        // fill resets the server port to 8000, which enables the button again.
        waitUntil { db { queryAllSync("g1", "c1") }.size == 2 }
        assertEquals(listOf(MoreTunnelItem("8000", "18000")), db { queryAllSync("g1", "c1") }.first { it.name == "web2" }.moreTunnels)
    }

    @Test
    fun extraPairDialogChecksEmptyRangeAndRepeatedClientPort() {
        val add = openAdd()
        add.fill()
        add.tap(R.id.add_more_p2p_layout)
        val dialog = ShadowDialog.getLatestDialog()
        assertFalse(dialog.findViewById<CommonInputLayout>(R.id.more_server_port_input_layout).isAvailable())
        // Each case must show its toast and leave the dialog open. The cases are an empty server
        // port, an empty client port, each port out of range, and a client port equal to the main
        // pair's 18000.
        listOf(
            Triple("", "", "请输入服务端端口"),
            Triple("8001", "", "请输入客户端端口"),
            Triple("70000", "18001", "请输入有效的服务端端口"),
            Triple("8001", "70000", "请输入有效的客户端端口"),
            Triple("8001", "18000", "客户端端口重复,请换一个")
        ).forEach { (server, client, toast) ->
            morePair(server, client, dialog)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
        }
        assertFalse(morePair("8001", "18001", dialog).isShowing)
        val pairs = add.findViewById<RecyclerView>(R.id.more_recyclerview)
        assertEquals(listOf("8001", "18001"), rows(pairs).single().let { r ->
            listOf(R.id.more_server_port_input_layout, R.id.more_client_port_input_layout).map { r.findViewById<TextView>(it).text.toString() }
        })

        // A second pair may not reuse the first extra pair's client port.
        add.tap(R.id.add_more_p2p_layout)
        // 18001 now belongs to the first extra pair, so this pair is refused.
        morePair("8002", "18001")
        assertEquals("客户端端口重复,请换一个", ShadowToast.getTextOfLatestToast())
        // A refused dialog stays open, so it is closed by hand.
        ShadowDialog.getLatestDialog().dismiss()

        // Editing a pair's server port alone keeps its own client port.
        rows(pairs).single().findViewById<View>(R.id.more_server_port_input_layout).performClick()
        // Keeps client port 18001 on the pair being edited; the repeat check does not count that
        // pair's own port. If the dialog stays open, the assertion message shows the latest toast.
        assertFalse(ShadowToast.getTextOfLatestToast(), morePair("8009", "18001").isShowing)
        add.tap(R.id.confirm_tv)
        waitUntil { db { queryAllSync("g1", "c1") }.isNotEmpty() }
        // The edit replaced 8001 in place; no third pair was added.
        assertEquals(listOf(MoreTunnelItem("8000", "18000"), MoreTunnelItem("8009", "18001")), db { queryAllSync("g1", "c1") }.single().moreTunnels)
    }
}
