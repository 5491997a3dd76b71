/*
 * Answers device and CPU queries from Dart over the "hipos_system_info" method channel by reading
 * values from SystemInfo and CpuInfo. Attaching to the engine creates the channel, registers this
 * object as its handler and stores the application context in ActivityContextHolder. The activity
 * callbacks keep the holder's activity in step with the Flutter activity. Detaching from the
 * engine unregisters the handler and clears both holder fields. Method names that are not
 * recognised get notImplemented.
 */
package app.context

import android.os.Build
import app.sysinfo.CpuInfo
import app.sysinfo.SystemInfo
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class SystemInfoPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var mChannel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        mChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "hipos_system_info")
        mChannel.setMethodCallHandler(this)
        // The context stays in the shared holder from engine attachment until onDetachedFromEngine
        // clears it.
        ActivityContextHolder.context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Each branch replies exactly once. getSystemInfoToHub sends SystemInfo.systemInfo as its
        // toString() text, not as a structured value.
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "getSystemLanguage" -> result.success(SystemInfo.language)
            "getSystemVersion" -> result.success(SystemInfo.osVersion)
            "getSystemName" -> result.success(SystemInfo.operatingSystem)
            "getBrand" -> result.success(SystemInfo.brand)
            "getBIOS" -> result.success(SystemInfo.model)
            "getSystemStartTime" -> result.success(SystemInfo.bootTime)
            "getCpuModel" -> result.success(CpuInfo.hardware)
            "getCpuCurrentFrequency" -> result.success(CpuInfo.averageFrequency)
            "getCpuCoreNum" -> result.success(CpuInfo.coreCount)
            "getCpuFramework" -> result.success(CpuInfo.abiList)
            "getWifiName" -> replyWifiName(result)
            "getWifiFrequency" -> result.success(SystemInfo.wifiBand)
            "getSystemInfoToHub" -> result.success(SystemInfo.systemInfo.toString())
            else -> result.notImplemented()
        }
    }

    /**
     * 获取WiFi名称。未连接时，返回 unknown
     */
    private fun replyWifiName(result: Result) {
        val wifiName = SystemInfo.wifiName
        // An empty SSID and the literal "<unknown ssid>" both become "unknown", so Dart receives a
        // single value when no name is available.
        if (wifiName.isEmpty() || wifiName == "<unknown ssid>") {
            result.success("unknown")
        } else {
            result.success(wifiName)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Without a handler, calls no longer reach this instance. clear() then nulls both the
        // context and the activity.
        mChannel.setMethodCallHandler(null)
        ActivityContextHolder.clear()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        ActivityContextHolder.activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        ActivityContextHolder.activity = null
    }

    /**
     * During a configuration change the activity stays null until
     * onReattachedToActivityForConfigChanges stores the new one.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        ActivityContextHolder.activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        ActivityContextHolder.activity = binding.activity
    }
}
