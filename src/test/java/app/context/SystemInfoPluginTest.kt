/*
 * Drives the hipos_system_info channel through Host and checks each answer against the values
 * Robolectric's shadows are set to. The checks cover build and locale identity, CPU details, the
 * Wi-Fi name and band, and the JSON summary for the hub. The Wi-Fi tests hand a shadow WifiInfo to
 * the WifiManager, then change it between calls, so each call reads the current values.
 */
package app.context

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Environment
import app.hex.com.hipos_app.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWifiInfo
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SystemInfoPluginTest {
    private val host = Host()
    private fun call(method: String) = host.call("hipos_system_info", method)

    @Test
    fun identity() {
        // The expected "zh-CN" joins this locale's language and country with a hyphen.
        Locale.setDefault(Locale("zh", "CN"))
        ShadowBuild.setVersionRelease("11")
        ShadowBuild.setBrand("sunmi")
        ShadowBuild.setModel("T2s")
        assertEquals("Android 11", call("getPlatformVersion").value)
        assertEquals("zh-CN", call("getSystemLanguage").value)
        assertEquals("11", call("getSystemVersion").value)
        assertEquals("Android", call("getSystemName").value)
        assertEquals("sunmi", call("getBrand").value)
        assertEquals("T2s", call("getBIOS").value)
        // Only the shape yyyy-MM-dd HH:mm:ss is checked, because the start time depends on the
        // clock.
        assertTrue((call("getSystemStartTime").value as String).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // For this method the app is expected to answer through notImplemented rather than with a
        // value.
        assertTrue(call("getSerialNumber").notImplemented)
    }

    @Test
    fun cpu() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
        assertEquals("arm64-v8a, armeabi-v7a", call("getCpuFramework").value)
        assertEquals(Runtime.getRuntime().availableProcessors(), call("getCpuCoreNum").value)
        assertTrue(call("getCpuModel").value is String)
        assertTrue((call("getCpuCurrentFrequency").value as Long) >= 0)
    }

    @Test
    fun wifiNameNeedsLocationAndHidesUnknownNames() {
        val info = ShadowWifiInfo.newInstance()
        val wifi = host.activity.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setConnectionInfo(info)
        shadowOf(info).setSSID("shop-5G")
        // Without ACCESS_FINE_LOCATION the answer is the string PERMISSION_DENIED, not an error
        // reply. Once the application holds the permission, the same call gives the SSID.
        assertEquals("PERMISSION_DENIED", call("getWifiName").value)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("shop-5G", call("getWifiName").value)
        // The placeholder SSID that Android reports when the name is hidden is expected to map to
        // "unknown".
        shadowOf(info).setSSID("<unknown ssid>")
        assertEquals("unknown", call("getWifiName").value)
    }

    @Test
    fun wifiBand() {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(host.activity.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
        // 5180 MHz lies in the 5 GHz band and 2412 MHz in the 2.4 GHz band; -1 is expected to give
        // "ununited".
        shadowOf(info).setFrequency(5180)
        assertEquals("5G", call("getWifiFrequency").value)
        shadowOf(info).setFrequency(2412)
        assertEquals("2.4G", call("getWifiFrequency").value)
        shadowOf(info).setFrequency(-1)
        assertEquals("ununited", call("getWifiFrequency").value)
    }

    @Test
    fun systemInfoToHubReportsMemoryAndDiskInMegabytes() {
        // 4096 MB total and 1024 MB available, turned into bytes by shl 20, so memoryUsed is
        // expected as 4096 - 1024 = 3072.
        val memory = ActivityManager.MemoryInfo().apply {
            totalMem = 4096L shl 20
            availMem = 1024L shl 20
        }
        shadowOf(host.activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        // With ShadowStatFs's 4096-byte blocks, 1,000,000 blocks are 3906 MB rounded down. The
        // 256,000 available blocks are exactly 1000 MB, so diskUsed is 3906 - 1000 = 2906, and the
        // 300,000 free blocks do not enter it.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 300_000, 256_000)
        val json = JSONObject(call("getSystemInfoToHub").value as String)
        assertEquals(14, json.length())
        assertEquals(4096, json.getInt("memoryTotal"))
        assertEquals(3072, json.getInt("memoryUsed"))
        assertEquals(3906, json.getInt("diskTotal"))
        assertEquals(2906, json.getInt("diskUsed"))
        assertEquals(0, json.getInt("cpuUsed"))
    }
}
