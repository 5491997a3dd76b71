/*
 * Runs the hub through Mobile.run inside a foreground Android service and reports when that run
 * ends. onCreate puts the service in the foreground right away. On Android O and later it first
 * creates a notification channel. onStartCommand reads the userDir and zone extras and passes
 * them, with RunnerHolder.instance, to Mobile.run on an IO coroutine. When Mobile.run returns, the
 * coroutine switches to the main thread, invokes "onStopped" on the holder's channel and stops the
 * service. Binding is not offered, since onBind returns null.
 */
package app.hex.com.hipos_hub_bridge

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import app.evrira.RunnerHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mobile.Mobile

class HubService : Service() {

    /**
     * NotificationChannel exists only from API 26, so callers must check the version first, as
     * onCreate does.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun startForegroundNotification(){
        val NOTIFICATION_CHANNEL_ID = "example.permanence"
        val channelName = "Background Service"

        val chan = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            channelName,
            NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)

        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        val notification = notificationBuilder.setOngoing(true)
            .setContentText("App is running in background")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        // A service started with startForegroundService must reach the foreground within a few
        // seconds or the system throws, which is why this runs in onCreate.
        startForeground(2, notification)
    }

    override fun onCreate() {
        super.onCreate()
        Log.i("HubService", "onCreate: ")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification()
        } else {
            // Before O no channel is needed, and an empty Notification is enough to enter the
            // foreground.
            startForeground(1, Notification())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i("HubService", "onDestroy: ")
    }

    override fun onBind(intent: Intent?): IBinder? {
        Log.i("HubService", "onBind: ")
        return null
    }

    @SuppressLint("WrongConstant")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        val userDir = intent?.getStringExtra("userDir")
        val zone = intent?.getStringExtra("zone")

        Log.i("HubService", "userDir: $userDir")
        Log.i("HubService", "zone: $zone")

        // The run is launched on the IO dispatcher so onStartCommand returns at once instead of
        // holding the main thread.
        MainScope().launch(Dispatchers.IO) {
            Log.i("HubService", "hub pre run!")
            Mobile.run(userDir, zone, RunnerHolder.instance)
            Log.i("HubService", "hub is closed!!!!!" )
            // The stop callback and stopSelf run on the main thread, only after Mobile.run has
            // returned.
            withContext(Dispatchers.Main) {
                RunnerHolder.instance.channel?.invokeMethod("onStopped", null)
                Log.i("HubService", "onStopped called")
                stopSelf()
            }
        }

        // START_STICKY lets the system recreate the service after it is killed, but then the
        // intent may be null, so userDir and zone reach Mobile.run as null.
        return Service.START_STICKY
    }
}
