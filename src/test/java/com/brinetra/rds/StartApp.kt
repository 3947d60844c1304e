package com.brinetra.rds

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cloudserver.CloudServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: the app started as Android starts it (App, then MainActivity from
 * the manifest) with the cloud server stand-in running; each screen it reaches is saved as a PNG
 * under target/screens and its visible text printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @After
    fun stopServer() = CloudServer.stop()

    @Test
    fun start() {
        CloudServer.start(cloudPort())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        snap(activity, "welcome")
        waitUntil { activity.findFragment(WelcomeFragment::class.java) == null }
        snap(activity, "login")
    }
}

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
