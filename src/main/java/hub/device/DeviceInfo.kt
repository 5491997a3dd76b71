/*
 * Gathers a device snapshot into one JSONObject and opens URLs in a browser. toJson pulls locale,
 * OS name and release, model, CPU figures from CpuInfo, system and app memory, data-partition disk
 * usage, boot time and music volume, with sizes converted by bytesToMb. Memory and volume need
 * HubContext.appContext and fall back to 0 when it is null, while the browser call needs
 * HubContext.activity.
 */
package hub.device

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Browser
import android.text.format.DateFormat
import android.util.Log
import app.evrira.HubContext
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Date
import java.util.Locale

object DeviceInfo {

    private fun bytesToMb(bytes: Long): Long {
        // Integer division truncates, so 1,572,864 bytes becomes 1 MB.
        return ((bytes / 1024) / 1024)
    }

    private fun appMemoryMb(): Double {
        val freeMemory = Runtime.getRuntime().freeMemory()
        val totalMemory = Runtime.getRuntime().totalMemory()
        val df = DecimalFormat("#.00", DecimalFormatSymbols(Locale.US))
        val usedMb = df.format(totalMemory * 1.0 / 1024 / 1024 - freeMemory * 1.0 / 1024 / 1024)
        return if (!usedMb.isNullOrEmpty()) usedMb.toDouble() else 0.0
    }

    private fun totalDiskBytes(): Long {
        val dataPath = Environment.getDataDirectory().path
        val stat = StatFs(dataPath)
        val blockSize = stat.blockSizeLong
        val blockCount = stat.blockCountLong
        return blockSize * blockCount
    }

    private fun usedDiskBytes(totalDiskBytes: Long): Long {
        val dataPath = Environment.getDataDirectory().path
        val stat = StatFs(dataPath)
        val blockSize = stat.blockSizeLong
        val availableCount = stat.availableBlocksLong
        val availableDisk = blockSize * availableCount
        // Used space is total minus the blocks available to the app, so reserved blocks count as
        // used.
        return totalDiskBytes - availableDisk
    }

    fun systemName(): String {
        try {
            // Asks a vendor build class for its OS brand by reflection. When the class is absent,
            // it logs at info level and falls through to the default name.
            val c = Class.forName("com.huawei.system.BuildEx")
            val m = c.getMethod("getOsBrand")
            val osBrand = m.invoke(c)
            if ("Harmony".equals(osBrand.toString(), ignoreCase = true)) {
                return "HarmonyOS"
            }
        } catch (e: ClassNotFoundException) {
            Log.i("", "getSystemName: 运行在Android设备")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return "Android"
    } // 系统名称

    fun bootTime(): String {
        // Wall-clock now minus the milliseconds since boot gives the boot instant.
        val boot: Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(boot)).toString()
    }

    private fun volumeLevel(): String {
        val ctx = HubContext.appContext
        val audioManager = ctx?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        if (audioManager != null) {
            val maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val currentLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Gives the music-stream volume as a whole percent of its maximum; 10 of 15 gives
            // 66.67, rounded to 67.
            return percent(currentLevel, maxLevel).toString()
        }
        return "0"
    }

    fun toJson(): JSONObject {
        val lang: String = Locale.getDefault().language
        val area: String = Locale.getDefault().country

        val ctx = HubContext.appContext

        var totalMem: Long = 0
        var usedMem: Long = 0
        if (ctx != null) {
            val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            totalMem = bytesToMb(memInfo.totalMem)
            // Used system memory is total minus available, each truncated to MB.
            usedMem = bytesToMb(memInfo.totalMem - memInfo.availMem)
        }

        val diskTotalBytes = totalDiskBytes()
        val diskUsedBytes = usedDiskBytes(diskTotalBytes)
        val diskMbTotal = bytesToMb(diskTotalBytes)
        val diskMbUsed = bytesToMb(diskUsedBytes)
        val obj = JSONObject()
        obj.put("language", "$lang-$area")
        obj.put("operation", systemName())
        obj.put("version", Build.VERSION.RELEASE)
        obj.put("bios", Build.MODEL)
        obj.put("manufacturer", Build.BRAND)
        obj.put("cpuCores", CpuInfo.cpuCount())
        obj.put("cpuModel", CpuInfo.cpuVendor())
        obj.put("cpuMhz", CpuInfo.averageCpuFreq())
        // Both CPU usage fields are always sent as 0.
        obj.put("cpuUsed", 0)
        obj.put("appCpu", 0)
        obj.put("memoryTotal", totalMem)
        obj.put("memoryUsed", usedMem)
        obj.put("appMemory", appMemoryMb())
        obj.put("diskTotal", diskMbTotal)
        obj.put("diskUsed", diskMbUsed)
        obj.put("bootTime", bootTime())
        obj.put("volume", volumeLevel())
        return obj
    }

    fun openUrlInBrowser(url: String?): String {
        if (url.isNullOrEmpty()) {
            throw NullPointerException("url is null or empty!")
        }
        try {
            val uri = Uri.parse(url)
            val it = Intent(Intent.ACTION_VIEW, uri)
            // Passing the package as the browser application id lets the browser associate the
            // page with this app.
            it.putExtra(
                Browser.EXTRA_APPLICATION_ID,
                HubContext.activity?.packageName
            )
            HubContext.activity?.apply {
                startActivity(it)
            }
            // With no activity nothing is started, yet the empty string is still returned.
            return ""
        } catch (e: ActivityNotFoundException) {
            // A missing browser is rethrown as the same exception type, with the original
            // exception text appended.
            throw ActivityNotFoundException("ActivityNotFoundException, open browser error, browser is not found! errorInfo: $e")
        }
    }

}
