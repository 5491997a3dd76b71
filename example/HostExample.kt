// The example: plays the host's part for the app under Robolectric. It starts MainActivity, sends each
// call of the calls file (-Dcalls, default example/calls.txt) as the Dart side would, starts each
// service that the app asks Android to start, and prints every reply and every call or event that
// the app sends to Dart. Run: mvn -B test -Dtest=HostExample -Dcalls=example/calls.txt
import android.app.Service
import android.os.Looper
import android.view.ViewGroup.LayoutParams
import app.hex.com.hipos_app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.flutterEngine
        engine.dartExecutor.dart = { channel, call -> println("  to Dart: $channel ${call.method} ${show(call.arguments)}") }
        File(System.getProperty("calls") ?: "example/calls.txt").forEachLine { line ->
            if (line.isBlank() || line.startsWith("#")) return@forEachLine
            println("> $line")
            val (channel, method, json) = (line.trim().split(" ", limit = 3) + "").take(3)
            if (channel == "view") {
                val view = engine.platformViewRegistry.factories.getValue(method).create(activity, json.trim().toInt(), null)
                activity.addContentView(view.getView(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                println("  view $method created")
                return@forEachLine
            }
            val reply = PrintingResult()
            val args = if (json.isBlank()) null else fromJson(JSONTokener(json).nextValue(), null)
            engine.dartExecutor.send(channel, MethodCall(method, args), reply)
            runUntil(5000) { reply.done }
            if (!reply.done) println("  (no reply)")
        }
        runUntil(1000) { false }
    }

    /** Runs the main looper and starts the requested services until done, or for timeoutMs at most. */
    private fun runUntil(timeoutMs: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            if (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                Robolectric.buildService(type, intent).create().startCommand(0, 1)
                println("  service started: ${type.simpleName}")
            }
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private class PrintingResult : MethodChannel.Result {
        var done = false
        override fun success(result: Any?) = reply("success ${show(result)}")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply("error $errorCode $errorMessage")
        override fun notImplemented() = reply("notImplemented")
        private fun reply(text: String) {
            println("  $text")
            done = true
        }
    }

    companion object {
        fun show(value: Any?): String = if (value is ByteArray) value.contentToString() else value.toString()

        /** JSON as Flutter's codec gives it to the platform; an array under "bytes" is a byte[]. */
        fun fromJson(value: Any?, key: String?): Any? = when {
            value is JSONArray && key == "bytes" -> ByteArray(value.length()) { value.getInt(it).toByte() }
            value is JSONArray -> List(value.length()) { fromJson(value.get(it), null) }
            value is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it), it) }
            value == JSONObject.NULL -> null
            else -> value
        }
    }
}
