/*
 * Robolectric tests of the login screen. A valid login saves the user, writes demoTunnel.cfg and
 * opens MainFragment. An unticked agreement box or a short password stops the login before
 * anything is written. A refused login closes open mappings, stays on the screen and keeps the
 * last user for prefilling. Each test turns cloud sync off first and drives the three fields
 * through the login helper.
 */
package com.brinetra.rds

import android.widget.CheckBox
import com.brinetra.rds.base.view.LoginInputLayout
import com.brinetra.rds.data.entity.delUserInfo
import com.brinetra.rds.data.entity.getLastUserInfo
import com.brinetra.rds.data.entity.getUserInfo
import com.brinetra.rds.data.entity.putUserInfo
import com.brinetra.rds.tunnel.TunnelManager
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * The tunnel configuration file written on login; if it does not exist, no login was sent.
     */
    private val config get() = File(App.INSTANCE.filesDir, "demoTunnel.cfg")

    // No cloud fetch on MainFragment's entry: these tests are about logging in.
    @Before
    fun syncOff() {
        Hawk.put("SYNC_KEY", false)
    }

    private lateinit var activity: MainActivity

    private fun loginScreen(): LoginFragment {
        activity = launch()
        waitUntil { activity.top() is LoginFragment }
        return activity.top() as LoginFragment
    }

    /**
     * The EditText inside each LoginInputLayout, read and written directly.
     */
    private fun LoginFragment.field(id: Int) = requireView().findViewById<LoginInputLayout>(id).edt

    /** Types the three fields, sets the agreement box and taps login (500 ms apart, as addClick throttles). */
    private fun LoginFragment.login(group: String, client: String, pwd: String, ticked: Boolean = true) {
        field(R.id.account_layout).setText(group)
        field(R.id.id_layout).setText(client)
        field(R.id.pwd_layout).setText(pwd)
        requireView().findViewById<CheckBox>(R.id.mProtocolCb).isChecked = ticked
        Thread.sleep(550)
        requireView().findViewById<android.view.View>(R.id.login_btn).performClick()
    }

    @Test
    fun loginWritesConfigStartsSdkAndOpensMain() {
        val login = loginScreen()
        // The spaces around group and password are trimmed before saving, so the stored user
        // equals testUser and the config holds the trimmed values.
        login.login(" g1 ", "c1", "123456 ")
        waitUntil { activity.top() is MainFragment }
        assertEquals(testUser, getUserInfo())
        // The config names the user as "_DEV_" followed by client@group, with the password beside
        // it.
        assertTrue(config.readText().contains("(User){_DEV_c1@g1}(Pass){123456}"))
    }

    @Test
    fun uncheckedBoxOrShortPasswordSendsNothing() {
        val login = loginScreen()
        login.login("g1", "c1", "123456", ticked = false)
        assertEquals("请勾选用户隐私协议!!!", ShadowToast.getTextOfLatestToast())
        // Six characters only before trimming.
        login.login("g1", "c1", "12345 ")
        // "12345 " is six characters with the space but five after trimming, so it is refused.
        assertEquals("密码长度不低于6位", ShadowToast.getTextOfLatestToast())
        // Gives delayed work time to run, so a file or user written late would still be caught
        // below.
        Thread.sleep(300)
        waitUntil { true }
        assertFalse(config.exists())
        assertNull(getUserInfo())
        assertTrue(activity.top() is LoginFragment)
    }

    @Test
    fun failedLoginStopsTunnelKeepsScreenAndLastUserIsPrefilled() {
        // Logged in before, then logged out: the next visit prefills the last user.
        putUserInfo(testUser)
        delUserInfo()
        val login = loginScreen()
        // After logout, the last user fills all three fields.
        assertEquals(listOf("g1", "c1", "123456"), listOf(R.id.account_layout, R.id.id_layout, R.id.pwd_layout).map { login.field(it).text.toString() })

        // A mapping open as the row switch opens it.
        val client = freePort()
        // Opens a local listener on a free port, as a row's switch does, so the test can show that
        // the failed login closes it.
        TunnelManager.connectAndCheck(1, "g1", "s1", "127.0.0.1:9", "127.0.0.1:$client", true, false)
        assertTrue(accepts(client))

        // The stand-in reads "(Pass){}23456}" as an empty password and refuses the login.
        login.login("g1", "c1", "}23456")
        // The error code 1 is shown in a custom toast, not a plain one.
        waitUntil { ShadowToast.showedCustomToast("登录失败: 错误码 1", R.id.mTv) }
        assertTrue(activity.top() is LoginFragment)
        assertNull(getUserInfo())
        assertEquals(testUser, getLastUserInfo())
        // After the failed login, the mapping's port no longer accepts connections and
        // TunnelManager no longer holds the mapping.
        assertFalse(accepts(client))
        assertNull(TunnelManager.query(1, "g1", "s1", "127.0.0.1:9", "127.0.0.1:$client", true, false))
    }

    /**
     * A connect succeeds only while something listens on the port; any IOException counts as
     * closed.
     */
    private fun accepts(port: Int) = try {
        Socket("127.0.0.1", port).close(); true
    } catch (e: java.io.IOException) {
        false
    }

}
