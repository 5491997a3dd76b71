/*
 * Restarts HubService on any broadcast it receives, because the action is never checked, and shows
 * a short toast. On Android O and later it uses startForegroundService, since background apps may
 * not call startService there. The new intent carries no userDir or zone extras.
 */
package app.hex.com.hipos_hub_bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast

class Restarter : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log.i("Broadcast Listened", "Service tried to stop")
        Toast.makeText(context, "HiPOS-hub 已重启", Toast.LENGTH_SHORT).show()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(Intent(context, HubService::class.java))
        } else {
            context.startService(Intent(context, HubService::class.java))
        }
    }
}
