// Stand-in for the Flutter engine's GeneratedPluginRegister (a host program, not served here): finds
// the app's io.flutter.plugins.GeneratedPluginRegistrant by name and calls its registerWith(engine).
package io.flutter.embedding.engine.plugins.util

import io.flutter.Log
import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegister {
    @JvmStatic
    fun registerGeneratedPlugins(flutterEngine: FlutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getDeclaredMethod("registerWith", FlutterEngine::class.java)
                .invoke(null, flutterEngine)
        } catch (e: Exception) {
            Log.e("GeneratedPluginRegister", "Tried to register the plugins automatically but failed: $e")
        }
    }
}
