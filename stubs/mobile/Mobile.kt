// Stand-in for the hub, a Go server bound into the app that can't be had here. LogWriter really
// writes; run only makes the user folder, reports the start and closes at once.
package mobile

import java.io.File
import java.io.FileWriter

interface Notifier {
    fun callAppFunction(key: String?, value: String?): String
    fun getSystemInfo(): String
    fun onServerStarted(succ: Boolean)
    fun onServerStop()
}

class LogWriter {
    private var writer: FileWriter? = null

    /** Makes the folder and opens (appending) hub.log in it; the size and backup limits are not kept. */
    fun openLog(dir: String?, maxSizeMb: Long, maxBackups: Long) {
        val folder = File(dir.orEmpty())
        folder.mkdirs()
        writer = FileWriter(File(folder, "hub.log"), true)
    }

    fun write(line: String?) {
        writer?.write("$line\n")
    }

    fun flush() {
        writer?.flush()
    }

    fun close() {
        writer?.close()
        writer = null
    }
}

object Mobile {
    @JvmStatic
    fun newLogWriter() = LogWriter()

    /** Starts where userDir can be made, then closes at once. */
    @JvmStatic
    fun run(userDir: String?, zone: String?, notifier: Notifier) {
        val dir = File(userDir.orEmpty())
        notifier.onServerStarted(dir.mkdirs() || dir.isDirectory)
        notifier.onServerStop()
    }
}
