// Stand-in for the Flutter engine's io.flutter.Log (a host program, not served here): writes to android.util.Log.
package io.flutter

object Log {
    @JvmStatic
    fun i(tag: String, message: String) = android.util.Log.i(tag, message)

    @JvmStatic
    fun e(tag: String, message: String) = android.util.Log.e(tag, message)
}
