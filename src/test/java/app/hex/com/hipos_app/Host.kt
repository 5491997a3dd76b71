package app.hex.com.hipos_app

import android.os.Looper
import app.hex.com.usb_linker.unregisterPermissionReceiver
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as Android does and talks to its plug-ins as the Dart side does. */
class Host {
    init {
        // The USB permission receiver is process-wide: let this test's plug-in register it with this application
        runCatching { RuntimeEnvironment.getApplication().unregisterPermissionReceiver() }
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val engine = activity.flutterEngine
    /** Each call and event that the app sent to Dart, as "channel method". */
    val toDart = ArrayList<Pair<String, MethodCall>>()

    init {
        engine.dartExecutor.dart = { channel, call -> toDart.add(channel to call) }
    }

    /** Sends a call and waits for the answer. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        engine.dartExecutor.send(channel, MethodCall(method, arguments), reply)
        runUntil { reply.done }
        return reply
    }

    fun sent(channel: String, method: String) = toDart.filter { it.first == channel && it.second.method == method }.map { it.second.arguments }
}

/** Runs the main looper until done holds, for five seconds at most. */
fun runUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(5)
    } while (System.currentTimeMillis() < end)
}

/** Like the engine, takes replies on the main thread only. */
class Reply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        code = errorCode
        message = errorMessage
        done = true
    }

    override fun notImplemented() {
        notImplemented = true
        done = true
    }
}
