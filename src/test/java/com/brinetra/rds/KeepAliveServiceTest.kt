package com.brinetra.rds

import android.app.Notification
import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class KeepAliveServiceTest {

    /** Robolectric's MediaPlayer.create needs media info for the raw resource it is given. */
    @Before
    fun sound() = ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource("android.resource://${App.INSTANCE.packageName}/${R.raw.test}"),
        ShadowMediaPlayer.MediaInfo(1000, 0)
    )

    /** Starts the service as the app does and creates it from the intent it sent. */
    private fun started(): ServiceController<AxusKeepAliveService> {
        AxusKeepAliveService.start(App.INSTANCE)
        val intent = shadowOf(App.INSTANCE).nextStartedService
        return Robolectric.buildService(AxusKeepAliveService::class.java, intent).create().startCommand(0, 1)
    }

    private val AxusKeepAliveService.player
        get() = AxusKeepAliveService::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(this) as MediaPlayer

    // Job 14: foreground notification, inner service, wake lock, looping sound.
    @Test
    fun keepAliveRunsInForegroundWithInnerServiceWakeLockAndLoopingSound() {
        val service = started().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("硕讯穿透", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("服务运行中", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(AxusKeepAliveService.Companion.InnerService::class.java.name,
            shadowOf(App.INSTANCE).nextStartedService.component!!.className)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(R.raw.test, shadowOf(service.player).sourceResId)
        assertTrue(service.player.isLooping && service.player.isPlaying)
    }

    // Stopping the service releases the sound and the wake lock. The player behaves as Android's
    // does in invalid states: a released player throws on use.
    @Test
    fun destroyReleasesSoundAndWakeLock() {
        val controller = started()
        shadowOf(controller.get().player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        controller.destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(controller.get().player).state)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
