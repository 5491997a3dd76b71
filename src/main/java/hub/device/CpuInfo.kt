/*
 * Reads CPU facts from the runtime and from Linux procfs and sysfs: the core count, a mean current
 * clock in MHz from per-core scaling files, and a hardware name from /proc/cpuinfo. averageCpuFreq
 * uses cpuCount both as its loop bound and as its divisor.
 */
package hub.device

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

object CpuInfo {

    fun averageCpuFreq(): Long {
        var reader: BufferedReader? = null
        var sumCoreFreq: Long = 0
        val coreCount = cpuCount()
        for (core in 0 until coreCount) {
            try {
                val path = "/sys/devices/system/cpu/cpu$core/cpufreq/scaling_cur_freq"
                val file = File(path)
                if (file.exists()) {
                    reader = BufferedReader(FileReader(path))
                    val text = reader.readLine()
                    if (!text.isNullOrEmpty()) {
                        sumCoreFreq += text.toLong()
                    }
                }
                reader?.close()
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    reader?.close()
                } catch (ee: IOException) {
                    ee.printStackTrace()
                }
                // Any read or parse failure ends the loop, so later cores add nothing to the sum.
                break
            }
        }
        try {
            reader?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // The scaling files give kHz. For example, 4 cores reading 1800000, 1800000, 2400000 and
        // 2400000 sum to 8400000, which becomes 8400 after /1000 and 2100 MHz after /4. Cores with
        // no file add 0 but still count in the divisor.
        return sumCoreFreq / 1000 / coreCount

    }

    fun cpuVendor(): String {
        try {
            val cpuinfo = File("/proc/cpuinfo")
            if (cpuinfo.exists()) {
                val lines = cpuinfo.readLines()
                for (line in lines) {
                    if (line.startsWith("Hardware")) {
                        val item = line.trim().split(":")
                        if (item.size >= 2 && item.last().isNotEmpty()) {
                            // Takes the text after the last colon of the first Hardware line and
                            // strips a "vendor " prefix. If there is no such line, or on error,
                            // the result is an empty string.
                            return item.last().let {
                                if (it.startsWith("vendor ")) {
                                    it.replace("vendor ", "").trim()
                                } else it.trim()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    fun cpuCount(): Int {
        return Runtime.getRuntime().availableProcessors()
    }

}
