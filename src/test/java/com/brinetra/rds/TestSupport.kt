package com.brinetra.rds

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinetra.rds.data.entity.User
import com.brinetra.rds.data.entity.putUserInfo
import com.brinetra.rds.data.net.NetInitDataManager
import com.brinetra.rds.data.room.AxusDao
import com.brinetra.rds.data.room.AxusDb
import com.brinetra.rds.tunnel.TunnelManager
import com.peergine.tunnel.android.pgJniTunnel
import me.yokeyword.fragmentation.SupportFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.FutureTask

// Helpers shared by the tests: starting the app as Android does, waiting for work that the app
// hands to other threads, and reading what a screen shows.

val testUser = User("g1", "c1", "123456")

/**
 * Kotlin objects outlive one test's App: the database singleton is dropped, and the DAO that
 * NetInitDataManager keeps in a final field is pointed at the new one.
 */
fun resetDb() {
    AxusDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    NetInitDataManager.isSync()
    val field = NetInitDataManager::class.java.getDeclaredField("axusDao")
    val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
        .apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), AxusDb.get(App.INSTANCE).axusDao())
}

/**
 * Starts MainActivity as the launcher does, after stopping the tunnel and resetting the database
 * (see [resetDb]); with [user] saved the welcome screen logs in.
 */
fun launch(user: User? = null): MainActivity {
    TunnelManager.stop()
    resetDb()
    user?.let { putUserInfo(it) }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Room refuses the main thread: runs [block] on the app's DAO on another thread. */
fun <T> db(block: AxusDao.() -> T): T =
    FutureTask { AxusDb.get(App.INSTANCE).axusDao().block() }.also { Thread(it).start() }.get()

fun freePort() = ServerSocket(0).use { it.localPort }

/** The callback the app registered with the SDK stand-in, to deliver events as the SDK would. */
fun sdkCallback() =
    pgJniTunnel::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(null) as pgJniTunnel.OnCallback

/** A finger lifted from the view: the row switch and the type boxes act on ACTION_UP alone. */
fun View.up() = dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))

/** Measures and lays out [root] at 720 x 1280, so lists create their rows. */
fun laidOut(root: View): View = root.apply {
    measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
    layout(0, 0, 720, 1280)
}

fun MainActivity.top(): SupportFragment? =
    supportFragmentManager.fragments.filterIsInstance<SupportFragment>().lastOrNull()

fun cloudPort() = Regex(":(\\d+)").find(App.INSTANCE.getString(R.string.cloud_base_url))!!.groupValues[1].toInt()

/** Runs the main looper until [done] holds; the app's timers and SDK events run on other threads. */
fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

fun visibleText(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
    view is TextView -> listOf((view.text.ifEmpty { view.hint ?: "" }).toString()).filter { it.isNotBlank() }
    else -> emptyList()
}

fun snap(activity: MainActivity, name: String) {
    val root = laidOut(activity.window.decorView)
    val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("== $name: " + visibleText(root).joinToString(" | "))
}
