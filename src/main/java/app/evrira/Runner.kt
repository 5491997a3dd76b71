/*
 * Relays native hub callbacks to Flutter. attachChannels must run first: onServerStarted then
 * answers the stored pending result, and onServerStop invokes onStopped on the stored channel,
 * each on the main thread.
 */
package app.evrira

import android.util.Log
import hub.device.DeviceInfo
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import mobile.Notifier
import org.json.JSONObject

class Runner : Notifier {
    var channel: MethodChannel? = null
        private set
    var pendingResult: MethodChannel.Result? = null
        private set

    fun attachChannels(result: MethodChannel.Result, channel: MethodChannel) {
        pendingResult = result
        this.channel = channel
    }

    /**
     * Only the key browse-url is handled; a null, empty or other key throws
     * IllegalArgumentException.
     */
    override fun callAppFunction(key: String?, value: String?): String {
        if (key.isNullOrEmpty()) {
            throw IllegalArgumentException("key isNullOrEmpty")
        }

        return when (key) {
            "browse-url" -> browseUrl(value)
            else -> {
                throw IllegalArgumentException("warning: not implemented, key: $key, value: $value")
            }
        }
    }

    /**
     * Expects a JSON object with a string url field; a non-JSON text or a missing url throws
     * JSONException.
     */
    private fun browseUrl(jsonContent: String?): String {
        if (jsonContent == null || jsonContent.isEmpty()) {
            throw NullPointerException("jsonContent is null or empty!")
        }
        val jsonObject = JSONObject(jsonContent)

        val url = jsonObject.getString("url")
        return DeviceInfo.openUrlInBrowser(url)
    }

    override fun getSystemInfo(): String {
        return DeviceInfo.toJson().toString()
    }


    override fun onServerStarted(succ: Boolean) {
        // Replies are posted to the main thread; if attachChannels was never called, pendingResult
        // is null and nothing is answered.
        MainScope().launch {
            Log.i("onServerStarted", "result: $succ")
            pendingResult?.success(succ)
        }
        if (!succ) {
            // Block for 10 seconds after a failed start.
            Thread.sleep(10_000)
        }
    }


    override fun onServerStop() {
        MainScope().launch {
            Log.i("HubService.onServerStop", "onServerStop:${channel == null}")
            channel?.invokeMethod("onStopped", null)
        }
    }
}
