/*
 * Exercises the hipos_hub_bridge channel. run starts HubService, which the test creates and starts
 * by hand, then waits for the service to stop itself. With the service already listed as running,
 * run answers at once. The log calls write lines to one file, and stop, the sandbox path and the
 * ABI answer directly.
 */
package app.evrira

import android.app.ActivityManager
import android.content.ComponentName
import app.hex.com.hipos_app.Host
import app.hex.com.hipos_app.Reply
import app.hex.com.hipos_app.runUntil
import app.hex.com.hipos_hub_bridge.HubService
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HubPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val host = Host()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun runStartsTheHubWhichAnswersThenReportsItsStop() {
        val userDir = File(tmp.root, "user")
        val reply = Reply()
        // Sent without Host.call, since call would wait for a reply that comes only after the
        // service, started by hand below, has run.
        host.engine.dartExecutor.send("hipos_hub_bridge", MethodCall("run", mapOf("user_dir" to userDir.path, "timezone" to "UTC")), reply)
        val intent = shadowOf(app).nextStartedService
        assertEquals(HubService::class.java.name, intent.component!!.className)
        // Robolectric only records a started service, so the test builds it, creates it and
        // delivers the start command with the recorded intent.
        val service = Robolectric.buildService(HubService::class.java, intent).create().startCommand(0, 1).get()
        runUntil { shadowOf(service).isStoppedBySelf && reply.done }
        assertEquals(true, reply.value)
        assertTrue(userDir.isDirectory)
        assertTrue(host.sent("hipos_hub_bridge_callback", "onStopped").isNotEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun runAnswersAtOnceWhileTheServiceRuns() {
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, HubService::class.java) }
        // Listing HubService among the running services makes run skip starting it, which the null
        // nextStartedService confirms.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        assertEquals(true, host.call("hipos_hub_bridge", "run", mapOf("user_dir" to tmp.root.path)).value)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun logLinesStandInTheLogFile() {
        val logDir = File(tmp.root, "logs")
        assertEquals(true, host.call("hipos_hub_bridge", "openLog", mapOf("log_dir" to logDir.path)).value)
        assertEquals(true, host.call("hipos_hub_bridge", "writeLog", mapOf("log" to "first")).value)
        assertEquals(true, host.call("hipos_hub_bridge", "writeLog", mapOf("log" to "second")).value)
        assertEquals(true, host.call("hipos_hub_bridge", "flushLog").value)
        // single() requires the log directory to hold exactly one file.
        assertEquals(listOf("first", "second"), logDir.listFiles()!!.single().readLines())
        assertEquals(true, host.call("hipos_hub_bridge", "closeLog").value)
    }

    @Test
    fun stopPathsAndAbi() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
        assertEquals(true, host.call("hipos_hub_bridge", "stop").value)
        assertEquals(app.filesDir.absolutePath, host.call("hipos_hub_bridge", "androidSandBoxPath").value)
        // Expected to be the first ABI in the supported list.
        assertEquals("arm64-v8a", host.call("hipos_hub_bridge", "abi").value)
    }
}
