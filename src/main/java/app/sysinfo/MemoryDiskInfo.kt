/*
 * Reports RAM and data-partition sizes in whole megabytes. Disk figures come from StatFs on the
 * data directory, with each getter building a new StatFs; memory figures come from ActivityManager
 * and need the context held by ActivityContextHolder, returning 0 without it.
 */
package app.sysinfo

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import app.context.ActivityContextHolder

/**
 * Memory and disk information collector.
 */
object MemoryDiskInfo {

    private val totalDiskBytes: Long
        get() {
            val sf = StatFs(Environment.getDataDirectory().path)
            val blockSize = sf.blockSizeLong
            val totalBlocks = sf.blockCountLong
            return totalBlocks * blockSize
        }

    private val usedDiskBytes: Long
        get() {
            return usedBytes(totalDiskBytes)
        }

    /**
     * Used space is the given total minus the blocks available to the app times the block size.
     */
    private fun usedBytes(totalBytes: Long): Long {
        val sf = StatFs(Environment.getDataDirectory().path)
        val blockSize = sf.blockSizeLong
        val availBlocks = sf.availableBlocksLong
        return totalBytes - blockSize * availBlocks
    }

    val totalMemoryMb: Long
        get() {
            val context = ActivityContextHolder.context ?: return 0
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            return memoryInfo.totalMem.bytesToMB()
        }

    val usedMemoryMb: Long
        get() {
            val context = ActivityContextHolder.context ?: return 0
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // Used memory is the total minus the memory the system currently reports as available.
            return (memoryInfo.totalMem - memoryInfo.availMem).bytesToMB()
        }

    val totalDiskMb: Long
        get() = totalDiskBytes.bytesToMB()

    val usedDiskMb: Long
        get() = usedDiskBytes.bytesToMB()

    /**
     * Integer division truncates: 3221225472 bytes become 3072, and 1048575 bytes become 0.
     */
    private fun Long.bytesToMB(): Long = this / 1024 / 1024
}
