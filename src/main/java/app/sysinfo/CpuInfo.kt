/*
 * Reads CPU facts on demand from the runtime, cpufreq sysfs, Build and /proc/cpuinfo. Nothing is
 * cached, so every access rereads its source, and the file-reading getters catch errors, falling
 * back to a partial sum or an empty string.
 */
package app.sysinfo

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

/**
 * CPU information collector.
 */
object CpuInfo {

    val coreCount: Int get() = Runtime.getRuntime().availableProcessors()

    /**
     * Sums each core's scaling_cur_freq, which is in kHz, and averages in MHz over all cores; a
     * core without the file adds 0 but still counts in the divisor.
     */
    val averageFrequency: Long
        get() {
            val cores = coreCount
            var br: BufferedReader? = null
            var total = 0L
            try {
                for (i in 0 until cores) {
                    val path = "/sys/devices/system/cpu/cpu$i/cpufreq/scaling_cur_freq"
                    if (File(path).exists()) {
                        br = BufferedReader(FileReader(path))
                        val line = br.readLine()
                        if (!line.isNullOrEmpty()) {
                            total += line.toLong()
                        }
                    }
                    br?.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try { br?.close() } catch (e: IOException) { e.printStackTrace() }
            }
            // Example: four cores at 1800000 kHz give 7200000 / 1000 / 4 = 1800.
            return total / 1000 / cores
        }

    val abiList: String
        get() {
            var list = ""
            // Joins ABIs with a comma and a space, e.g. arm64-v8a, armeabi-v7a; no ABIs yields an
            // empty string.
            Build.SUPPORTED_ABIS?.forEach { abi ->
                list = if (list.isEmpty()) abi else "$list, $abi"
            }
            return list
        }

    val hardware: String
        get() {
            try {
                val file = File("/proc/cpuinfo")
                if (file.exists()) {
                    val lines = file.readLines()
                    for (line in lines) {
                        if (line.startsWith("Hardware")) {
                            // Keeps the text after the last colon, so "Hardware : ABC" yields "
                            // ABC", returned trimmed as ABC; the vendor prefix is dropped only
                            // when it directly follows the colon.
                            val splits = line.trim().split(":")
                            if (splits.size >= 2 && splits[splits.size - 1].isNotEmpty()) {
                                val res = splits[splits.size - 1]
                                if (res.startsWith("vendor ")) {
                                    return res.replace("vendor ", "").trim()
                                }
                                return res.trim()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }
}
