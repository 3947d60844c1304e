/*
 * Robolectric tests of the action bar's popup menu and of being forced off line by the SDK. main()
 * launches the app logged in as testUser. mapped() opens a tunnel directly through TunnelManager
 * and returns its client port, and answers() probes that port. menu() opens the popup and clicks
 * an item by position. SDK events are delivered through sdkCallback on a background thread, so
 * waitUntil must idle the main looper while they arrive. In both tests the final state is
 * LoginFragment with user info cleared and the tunnel's port closed.
 */
package com.brinetra.rds

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinetra.rds.base.view.ActionBar
import com.brinetra.rds.base.view.Tip2Dialog
import com.brinetra.rds.data.entity.getUserInfo
import com.brinetra.rds.data.net.NetInitDataManager
import com.brinetra.rds.tunnel.TunnelManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PopupAndKickTest {

    /**
     * The saved user makes the welcome screen log in by itself, so MainFragment is reached without
     * typing.
     */
    private fun main(): MainActivity = launch(testUser).also { a -> waitUntil { a.top() is MainFragment } }

    /** Switches a mapping on directly; returns its client port, which answers while the SDK runs. */
    private fun mapped(): Int {
        val port = freePort()
        TunnelManager.connectAndCheck(1, "g1", "s1", "127.0.0.1:1", "127.0.0.1:$port", true, false)
        return port
    }

    /**
     * Any failure to connect, including a refusal, gives false.
     */
    private fun answers(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    /** Opens the popup from the action bar's add button and clicks item [index]; returns its text. */
    private fun menu(activity: MainActivity, index: Int): String {
        Thread.sleep(600) // the add button's clicks are throttled to one per 500 ms
        activity.top()!!.requireView().findViewById<ActionBar>(R.id.action_bar).addView.performClick()
        // The popup's content view holds one child per item, so index picks the item by position.
        val item = (shadowOf(App.INSTANCE).latestPopupWindow.contentView as ViewGroup).getChildAt(index)
        val text = item.findViewById<TextView>(R.id.mTv).text.toString()
        item.performClick()
        // Runs the work the click posted, so the dialog exists when the caller reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return text
    }

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    // Job 10: network text (live while open), auto-sync toggle with confirm, about, exit.
    @Test
    fun popupShowsNetworkTogglesSyncShowsVersionAndExits() {
        val activity = main()
        // Waits until the SDK has reported this side's connection type, so the network dialog has
        // text to show.
        waitUntil { TunnelManager.getOwnConnectVo() == "IPV4 局域网直连" }

        assertEquals("查看当前网络", menu(activity, 1))
        assertEquals("IPV4 局域网直连", dialogText(R.id.content_tv))
        // Sent from another thread as the SDK would send it; the dialog that is already open must
        // change its text.
        thread { sdkCallback().event(13, """{"peerid":"pgTunnelSvr0","type":131,"ipver":"6","addr":"[::1]:7781"}""") }
        waitUntil { dialogText(R.id.content_tv) == "IPV6 服务器转发" }
        ShadowDialog.getLatestDialog().dismiss()

        // Item 2's label reflects the current sync state, and accepting its dialog turns sync off.
        // The next label shows the opposite state.
        assertEquals("已开启自动同步云端数据", menu(activity, 2))
        assertEquals("当前已开启自动同步,是否关闭", dialogText(R.id.content_tv))
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.edt_tv).performClick()
        assertFalse(NetInitDataManager.isSync())

        assertEquals("已关闭自动同步云端数据", menu(activity, 2))
        assertEquals("当前已关闭自动同步,是否开启", dialogText(R.id.content_tv))
        ShadowDialog.getLatestDialog().dismiss()
        menu(activity, 3)
        assertEquals("当前版本: 1.0.0", dialogText(R.id.content_tv))

        // A tunnel is opened before exiting, so that the exit can be seen to close its port.
        val port = mapped()
        menu(activity, 4)
        assertEquals("是否退出,重新登录？", dialogText(R.id.content_tv))
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.edt_tv).performClick()
        // Exit is finished once the app is back on LoginFragment and the port refuses connections.
        waitUntil { activity.top() is LoginFragment && !answers(port) }
        assertNull(getUserInfo())
    }

    // Job 13: SDK event 4 (same account elsewhere) stops the tunnel, shows the notice, logs out.
    @Test
    fun kickedOffLineStopsTunnelShowsNoticeAndLogsOut() {
        val activity = main()
        val port = mapped()
        // Event 4 with an empty payload is enough to trigger the logout path.
        thread { sdkCallback().event(4, "") }
        waitUntil { activity.top() is LoginFragment }
        assertEquals("下线通知", dialogText(R.id.title_tv))
        assertNull(getUserInfo())
        assertFalse(answers(port))
        // The SDK no longer knows the tunnel mapped() opened.
        assertNull(TunnelManager.query(1, "g1", "s1", "127.0.0.1:1", "127.0.0.1:$port", true, false))

        // The notice's dialog runs a confirm listener when confirm is tapped.
        var confirmed = false
        // A fresh dialog is built here, because the notice's own dialog is not reachable with its
        // listener.
        Tip2Dialog.builder(activity, false).addConfirmListener { confirmed = true }.show()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_tv).performClick()
        assertTrue(confirmed)
    }
}
