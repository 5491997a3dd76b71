// Stand-in for the Flutter engine's activity plug-in API (a host program, not served here).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    private val permissionListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners.remove(listener)
    }

    /** Hands the result to each listener; true when one of them handled it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean =
        permissionListeners.toList().map { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }.any { it }
}
