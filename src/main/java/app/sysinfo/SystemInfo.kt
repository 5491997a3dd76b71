/*
 * Gathers device, OS, locale, boot and Wi-Fi details as strings, and assembles some of them,
 * together with CPU, memory and disk figures, into a JSON snapshot. Getters recompute on each
 * access; those needing Android services read ActivityContextHolder and return an empty string
 * when it holds no context.
 */
package app.sysinfo

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.text.format.DateFormat
import android.util.Log
import androidx.core.content.ContextCompat
import app.context.ActivityContextHolder
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * System information collector.
 * Collects OS, device, network and hardware information.
 * Requires ActivityContext for some methods.
 */
object SystemInfo {

    val model: String get() = Build.MODEL
    val brand: String get() = Build.BRAND
    val osVersion: String get() = Build.VERSION.RELEASE

    /**
     * Joins the language and country codes, e.g. en-US; an empty country leaves a trailing hyphen.
     */
    val language: String get() = "${Locale.getDefault().language}-${Locale.getDefault().country}"

    /**
     * Calls the static getOsBrand through reflection on the BuildEx class; a missing class or any
     * reflection error falls through to Android.
     */
    val operatingSystem: String
        get() {
            try {
                val huaweiBuildClazz = Class.forName("com.huawei.system.BuildEx")
                val getOsBrand = huaweiBuildClazz.getMethod("getOsBrand")

                if ("Harmony".equals("${getOsBrand.invoke(huaweiBuildClazz)}", ignoreCase = true)) {
                    return "HarmonyOS"
                }
            } catch (e: ClassNotFoundException) {
                Log.i("", "getSystemName: 运行在Android设备")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return "Android"
        }

    val bootTime: String
        get() {
            // Subtracting the time since boot, deep sleep included, from the wall clock gives the
            // boot instant, formatted in the default time zone.
            val time: Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()
            return DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(time)).toString()
        }

    val wifiBand: String
        get() {
            val context = ActivityContextHolder.context ?: return ""
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
                ?: return ""

            val frequency = wifiManager.connectionInfo.frequency
            // Frequency is in MHz: 2437 maps to 2.4G, 5180 to 5G, and anything below 2400 to
            // ununited.
            return when {
                frequency >= 4900 -> "5G"
                frequency >= 2400 -> "2.4G"
                else -> "ununited"
            }
        }

    val wifiName: String
        get() {
            val context = ActivityContextHolder.context
            val activity = ActivityContextHolder.activity

            // Both are needed because the permission check runs against the activity while the
            // Wi-Fi service comes from the context.
            if (context == null || activity == null) {
                Log.e("SystemInfo", "getWifiName.error: context: " + context + ", activity: " + activity + " is null!")
                return ""
            }

            // On API 23+ the SSID is not read without ACCESS_FINE_LOCATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                    activity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // A distinct marker, so callers can tell a missing permission apart from a missing
                // context or service.
                return "PERMISSION_DENIED"
            }

            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
                ?: return ""

            val ssid = wifiManager.connectionInfo.ssid
            // SSIDs come back wrapped in double quotes when readable as text, so "Office" becomes
            // Office.
            return ssid.replace("\"", "")
        }

    val systemInfo: JSONObject
        get() {
            // Each call rereads every source; memory fields are 0 when no context is held, and
            // Wi-Fi fields are not included.
            val systemInfo = JSONObject()
            systemInfo.put("language", language)
            systemInfo.put("operation", operatingSystem)
            systemInfo.put("version", osVersion)
            systemInfo.put("bios", model)
            systemInfo.put("manufacturer", brand)
            systemInfo.put("cpuCores", CpuInfo.coreCount)
            systemInfo.put("cpuModel", CpuInfo.hardware)
            systemInfo.put("cpuMhz", CpuInfo.averageFrequency)
            systemInfo.put("cpuUsed", 0)
            systemInfo.put("memoryTotal", MemoryDiskInfo.totalMemoryMb)
            systemInfo.put("memoryUsed", MemoryDiskInfo.usedMemoryMb)
            systemInfo.put("diskTotal", MemoryDiskInfo.totalDiskMb)
            systemInfo.put("diskUsed", MemoryDiskInfo.usedDiskMb)
            systemInfo.put("bootTime", bootTime)
            Log.i("SystemInfo", "getSystemInfoFromHub: $systemInfo")
            return systemInfo
        }
}
