/*
 * Handles a Flutter method call that makes sure the hub background service is running. It first
 * stores the call's result and callback channel in RunnerHolder. It then checks the
 * running-service list by class name and either replies true or starts HubService with the
 * caller's user directory and time zone.
 */
package hub.device

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import app.hex.com.hipos_hub_bridge.HubService
import app.evrira.RunnerHolder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object EvriRa {

    private fun isServiceRunning(context: Context, className: String): Boolean {
        var isRunning = false
        if (className.isEmpty()) {
            Log.e("HubUtil", "isServiceRunning.error: className is empty")
            return false
        }
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // At most 30 running services are examined.
        val serviceList = activityManager.getRunningServices(30)
        if (serviceList.isEmpty()) return isRunning
        for (i in serviceList.indices) {
            Log.e("service name", serviceList[i].service.className)
            if (serviceList[i].service.className == className) {
                isRunning = true
            }
        }
        return isRunning
    }

    private fun startHubService(context: Context, userDir: String, zone: String) {
        val intentService = Intent(context, HubService::class.java)
        intentService.putExtra("userDir", userDir)
        intentService.putExtra("zone", zone)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a foreground start is used, since plain background service starts are
            // restricted there.
            context.startForegroundService(intentService)
        } else {
            context.startService(intentService)
        }
    }

    fun handleMethodCall(
        ctx: Context,
        call: MethodCall,
        result: MethodChannel.Result,
        callBackChannel: MethodChannel
    ) {
        // 通信操作 设置为类变量
        RunnerHolder.instance.attachChannels(result, callBackChannel)
        // 启动前台服务
        if (isServiceRunning(ctx, "app.hex.com.hipos_hub_bridge.HubService")) {
            result.success(true)
        } else {
            val userDir = call.argument<String>("user_dir") ?: ""
            val zone = call.argument<String>("timezone") ?: ""
            // On a fresh start the result is not answered here and stays with RunnerHolder.
            // Missing arguments become empty strings.
            startHubService(ctx, userDir, zone)
        }
    }
}
