/*
 * Robolectric tests of app launch. Without a saved user, the app builds Hawk, starts the
 * keep-alive service and lands on LoginFragment, with no WelcomeFragment left behind. With
 * testUser saved, it logs in again on its own.
 */
package com.brinetra.rds

import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startWithoutUserOpensLoginAndStartsKeepAlive() {
        val activity = launch()
        assertTrue(Hawk.isBuilt())
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(AxusKeepAliveService::class.java.name, started.component!!.className)
        waitUntil { activity.top() is LoginFragment }
        assertEquals(null, activity.findFragment(WelcomeFragment::class.java))
    }

    @Test
    fun startWithSavedUserLogsInAgain() {
        val activity = launch(testUser)
        waitUntil { activity.top() is MainFragment }
        // Counts instances, so a second MainFragment pushed by the re-login would fail the test.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is MainFragment })
    }
}
