package com.brinetra.rds

import cloudserver.CloudServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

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
