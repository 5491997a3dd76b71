package app.evrira

import android.content.Context
import android.os.Build
import android.util.Log
import hub.device.EvriRa
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import mobile.LogWriter
import mobile.Mobile

/**
 * Flutter plugin answering calls on hipos_hub_bridge and publishing the app context and current
 * activity through HubContext.
 */
class HubPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var mChannel: MethodChannel
    private lateinit var mCallBackChannel: MethodChannel
    private lateinit var mContext: Context

    // MARK: FlutterPlugin Methods
    private val logWriter: LogWriter = Mobile.newLogWriter()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        mChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "hipos_hub_bridge")
        // No handler is set on this channel; it is passed to EvriRa on run so native code can
        // call back into Dart.
        mCallBackChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "hipos_hub_bridge_callback")
        // The application context outlives activity recreation, unlike binding.activity.
        mContext = flutterPluginBinding.applicationContext

        mChannel.setMethodCallHandler(this)
        HubContext.appContext = mContext


    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "stop" -> {
                Log.e("evrira/error", "stop hub")

                result.success(true)
            }
            "run" -> {
                // The reply is left to EvriRa; nothing answers result here.
                EvriRa.handleMethodCall(this.mContext, call, result, mCallBackChannel)
            }
            "androidSandBoxPath" -> {
                result.success(mContext.filesDir.absolutePath)
            }
            "abi" -> {
                // The first entry is the device's preferred ABI.
                result.success(Build.SUPPORTED_ABIS[0])
            }
            "openLog" -> {
                // call.argument returns null when the key is absent.
                logWriter.openLog(call.argument("log_dir"), 10, 10)
                result.success(true)
            }
            "writeLog" -> {
                logWriter.write(call.argument("log"))
                result.success(true)
            }

            "closeLog" -> {
                logWriter.close()

                result.success(true)
            }
            "flushLog" -> {
                logWriter.flush()

                result.success(true)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only mChannel had a handler to remove; mCallBackChannel never got one.
        mChannel.setMethodCallHandler(null)
    }

    // MARK: ActivityAware Methods
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        HubContext.activity = binding.activity
    }

    /**
     * Cleared during config changes and restored on reattach, so readers of HubContext.activity
     * must handle null.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        HubContext.activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        HubContext.activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        HubContext.activity = null
    }


}
