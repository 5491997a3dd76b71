/*
 * Registers a platform view factory under "hipos_barcode_scanner_view" when attached to an engine.
 * It keeps ActivityHolder's two slots in step with the activity: both are set on attach or
 * reattach and cleared on either kind of detach, so while no activity is attached both read null.
 */
package app.platform

import app.activity.ActivityHolder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Registers the scanner view's factory and keeps ActivityHolder's slots set while an activity is
 * attached.
 */
class ScannerPlugin : FlutterPlugin, ActivityAware {
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "hipos_barcode_scanner_view", ScannerViewFactory(flutterPluginBinding.binaryMessenger)
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        ActivityHolder.activity = binding.activity
        ActivityHolder.activityBinding = binding
    }

    /**
     * A configuration change brings a new binding, so the slots are refilled exactly as on a first
     * attach.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        ActivityHolder.activity = null
        ActivityHolder.activityBinding = null
    }

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
}
