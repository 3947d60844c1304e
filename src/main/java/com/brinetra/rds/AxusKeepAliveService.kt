/*
 * Runs a sticky foreground service that keeps the CPU awake. On creation it posts its own
 * notification and starts InnerService. It then holds a partial wake lock while looping a bundled
 * audio file through MediaPlayer. InnerService posts a second foreground notification and stops
 * itself at once. onDestroy pauses playback, releases the lock and releases the player.
 */
package com.brinetra.rds

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

class AxusKeepAliveService : Service() {

    private val TAG: String = "AxusKeepAliveService"
    private val serviceNotificationId = 187
    private lateinit var mWakeLock: PowerManager.WakeLock
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Never changed in this class, so wakeLock and releaseLock always handle the player as well as
     * the wake lock.
     */
    private var useMediaPlayer = true

    companion object {

        /**
         * Distinct from serviceNotificationId (187), so the two services post separate
         * notifications.
         */
        private val notificationId = 189

        fun start(context: Context){
            val service = Intent()
            service.setClass(context, AxusKeepAliveService::class.java)
            // From Android O the service is started with startForegroundService, and onCreate then
            // calls startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service)
            } else {
                context.startService(service)
            }
        }

        class InnerService: Service() {

            override fun onCreate() {
                super.onCreate()
                startForeground(notificationId, getNotification("axus.is", "InnerService"))
                stopSelf()
            }

            override fun onBind(intent: Intent?): IBinder? {
                return null
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Called first, because a service started with startForegroundService has to enter the
        // foreground soon after it starts.
        startForeground(serviceNotificationId, getNotification("axus.ts", "AxusKeepAliveService"))

        Intent(this, InnerService::class.java).also {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(it)
            } else {
                startService(it)
            }
        }

        mWakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$TAG:")
        // Not reference counted, so a single release frees the lock however many times wakeLock
        // acquired it.
        mWakeLock.setReferenceCounted(false)
        wakeLock()
    }

    override fun onDestroy() {
        releaseLock()
        if(useMediaPlayer) mediaPlayer?.release()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it kills it.
        return START_STICKY
    }

    fun wakeLock() {
        if(useMediaPlayer){
            if(mediaPlayer == null) {
                // MediaPlayer.create returns null when the resource cannot be prepared, which is
                // why the null check follows.
                mediaPlayer = MediaPlayer.create(this, R.raw.test).apply {
                    isLooping = true
                }
            }
            if (mediaPlayer != null && !mediaPlayer!!.isPlaying){
                mediaPlayer!!.start()
            }
        }
        // The timeout is 1000*1000 ms, about 16.7 minutes. After that the lock lapses unless
        // wakeLock runs again.
        mWakeLock.acquire(1000*1000)
    }

    fun releaseLock() {
        if(useMediaPlayer){
            if(mediaPlayer?.isPlaying == true){
                mediaPlayer?.pause()
            }
        }
        // Releases only when the lock is held, which also covers a timed acquire that has already
        // expired.
        if (mWakeLock.isHeld) mWakeLock.release()
    }

}
