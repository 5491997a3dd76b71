// Stand-in for the Flutter engine (a host program, not served here): one messenger to the Dart side,
// a platform-view registry and the plug-in registry.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = BinaryMessenger()
    val platformViewRegistry = PlatformViewRegistry()
    val plugins = PluginRegistry(this, context.applicationContext)
}
