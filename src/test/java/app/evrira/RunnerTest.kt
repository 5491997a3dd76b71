/*
 * Calls the Runner from RunnerHolder directly and checks its effects under Robolectric. browse-url
 * starts a view intent from the activity, bad keys or content throw, and getSystemInfo returns
 * device JSON that includes the music volume.
 */
package app.evrira

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Browser
import app.hex.com.hipos_app.Host
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The hub's callbacks into the app, through the Runner that the hub is given. */
@RunWith(RobolectricTestRunner::class)
class RunnerTest {
    /**
     * Declared before runner, so MainActivity and its plug-ins are set up before
     * RunnerHolder.instance is read.
     */
    private val host = Host()
    private val runner = RunnerHolder.instance

    @Test
    fun browseUrlOpensTheBrowserFromTheActivity() {
        assertEquals("", runner.callAppFunction("browse-url", """{"url": "http://127.0.0.1:8080/menu"}"""))
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("http://127.0.0.1:8080/menu"), intent.data)
        assertEquals("app.hex.com.hipos_app", intent.getStringExtra(Browser.EXTRA_APPLICATION_ID))
    }

    @Test
    fun badKeysAndContentThrow() {
        assertThrows(IllegalArgumentException::class.java) { runner.callAppFunction(null, "{}") }
        assertThrows(IllegalArgumentException::class.java) { runner.callAppFunction("", "{}") }
        assertThrows(IllegalArgumentException::class.java) { runner.callAppFunction("print", "{}") }
        // An empty content string is expected to throw NullPointerException, while valid JSON
        // without a url throws JSONException.
        assertThrows(NullPointerException::class.java) { runner.callAppFunction("browse-url", "") }
        assertThrows(JSONException::class.java) { runner.callAppFunction("browse-url", "{}") }
    }

    @Test
    fun systemInfoGivesTheDeviceJsonWithVolume() {
        val audio = host.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(audio).setStreamMaxVolume(15)
        // Volume 7 of a maximum of 15 is 46.7 percent, which is expected as "47".
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val json = JSONObject(runner.getSystemInfo())
        assertEquals(17, json.length())
        assertEquals("47", json.getString("volume"))
        assertTrue(json.getDouble("appMemory") > 0)
    }
}
