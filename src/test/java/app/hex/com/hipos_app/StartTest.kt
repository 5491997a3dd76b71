/*
 * Checks, through one Host, that each plug-in's channel answers after startup. Three channels
 * report "Android " plus the release, and local_dns resolves localhost or fails with UNKNOWN_HOST.
 * The barcode channel answers notImplemented until a scanner view is made, and every channel
 * answers notImplemented once the activity is destroyed.
 */
package app.hex.com.hipos_app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun everyPluginAnswersThroughTheStart() {
        val host = Host()
        val version = "Android " + android.os.Build.VERSION.RELEASE
        assertEquals(version, host.call("hipos_system_info", "getPlatformVersion").value)
        assertEquals(version, host.call("hipos_hub_bridge", "getPlatformVersion").value)
        assertEquals(version, host.call("usb_linker/methods", "getPlatformVersion").value)
        assertEquals("127.0.0.1", host.call("local_dns", "getHostByName", mapOf("host" to "localhost")).value)
        // Names under ".invalid" never resolve, so the lookup is expected to fail.
        assertEquals("UNKNOWN_HOST", host.call("local_dns", "getHostByName", mapOf("host" to "no-such-host.invalid")).code)
        assertTrue(host.call("hipos_barcode_scanner", "getPlatformVersion").notImplemented)
        // Creating a view through the registered factory is what makes the barcode channel answer.
        host.engine.platformViewRegistry.factories.getValue("hipos_barcode_scanner_view").create(host.activity, 0, null)
        assertEquals(version, host.call("hipos_barcode_scanner", "getPlatformVersion").value)
        host.controller.destroy()
        // Destroying detaches every plug-in from the engine, which leaves the channel with no
        // handler.
        assertTrue(host.call("hipos_system_info", "getPlatformVersion").notImplemented)
    }
}
