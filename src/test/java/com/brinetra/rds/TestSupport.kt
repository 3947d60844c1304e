package com.brinetra.rds

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinetra.rds.data.entity.User
import com.brinetra.rds.data.entity.putUserInfo
import com.brinetra.rds.data.net.NetInitDataManager
import com.brinetra.rds.data.room.AxusDb
import com.brinetra.rds.tunnel.TunnelManager
import me.yokeyword.fragmentation.SupportFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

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
    val root = activity.window.decorView
    root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 720, 1280)
    val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("== $name: " + visibleText(root).joinToString(" | "))
}
