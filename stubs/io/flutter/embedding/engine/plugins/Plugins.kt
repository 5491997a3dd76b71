// Stand-in for the Flutter engine's plug-in API (a host program, not served here): the registry
// attaches plug-ins to the engine and, while an activity is attached, ActivityAware plug-ins to it.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Context
import io.flutter.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val platformViewRegistry: PlatformViewRegistry,
    )
}

class PluginRegistry(engine: FlutterEngine, context: Context) {
    private val binding = FlutterPlugin.FlutterPluginBinding(context, engine.dartExecutor, engine.platformViewRegistry)
    private val plugins = LinkedHashMap<Class<*>, FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    /** A plug-in of a class already attached is skipped, as the engine does. */
    fun add(plugin: FlutterPlugin) {
        if (plugins.containsKey(plugin.javaClass)) {
            Log.i("PluginRegistry", "${plugin.javaClass.name} is attached already")
            return
        }
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(binding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]

    fun attachToActivity(activity: Activity) {
        val activityBinding = ActivityPluginBinding(activity)
        this.activityBinding = activityBinding
        plugins.values.forEach { (it as? ActivityAware)?.onAttachedToActivity(activityBinding) }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean =
        activityBinding?.onRequestPermissionsResult(requestCode, permissions, grantResults) ?: false

    fun detachFromActivity() {
        plugins.values.toList().forEach { (it as? ActivityAware)?.onDetachedFromActivity() }
        activityBinding = null
    }

    /** Detaches each plug-in of a snapshot, once, as the engine's removeAll does. */
    fun removeAll() = plugins.keys.toList().forEach { type ->
        plugins[type]?.onDetachedFromEngine(binding)
        plugins.remove(type)
    }
}
