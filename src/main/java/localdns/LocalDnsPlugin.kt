/*
 * Resolves a host name to an IP address string for Dart callers over the "local_dns" method
 * channel. Attaching to the engine creates the channel and registers this handler. A
 * "getHostByName" call pulls the name out of the arguments' string form and resolves it on a new
 * thread. The success or UNKNOWN_HOST error is then posted back on the main thread, and other
 * method names get notImplemented.
 */
package localdns

import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.net.InetAddress
import java.net.UnknownHostException

/** LocalDnsPlugin */
class LocalDnsPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "local_dns")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getHostByName" -> {
                val payload = call.arguments.toString()
                // The arguments' string form is "{key=value}"; take the text between '=' and '}'.
                val hostName =
                    payload.subSequence(payload.indexOf("=") + 1, payload.indexOf("}"))
                // The lookup can block on the network, so it runs on its own thread rather than
                // the platform thread.
                Thread { resolveHost(result, hostName) }.start()
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun resolveHost(result: Result, hostName: CharSequence) {
        // The engine takes replies on the main thread only, so each reply is posted there.
        val mainHandler = Handler(Looper.getMainLooper())
        try {
            // getByName returns one address, and hostAddress gives its textual form as the reply.
            val hostAddress = InetAddress.getByName(hostName as String).hostAddress
            mainHandler.post { result.success(hostAddress) }
        } catch (e: UnknownHostException) {
            mainHandler.post { result.error("UNKNOWN_HOST", e.message, null) }
        }
    }
}
