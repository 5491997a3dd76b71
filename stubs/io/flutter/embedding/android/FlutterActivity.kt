// Stand-in for the Flutter engine's FlutterActivity (a host program, not served here): a plain activity
// that creates the engine, attaches itself, configures the engine, forwards permission results to the
// plug-ins and, when destroyed, detaches itself and then the plug-ins.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        flutterEngine.plugins.attachToActivity(this)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        flutterEngine.plugins.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        flutterEngine.plugins.detachFromActivity()
        flutterEngine.plugins.removeAll()
        super.onDestroy()
    }
}
