/*
 * Creates one instance of each of the app's five plug-ins and adds it to the given engine, in the
 * order listed.
 */
package io.flutter.plugins

import app.context.SystemInfoPlugin
import app.evrira.HubPlugin
import app.hex.com.usb_linker.UsbLinkerPlugin
import app.platform.ScannerPlugin
import io.flutter.embedding.engine.FlutterEngine
import localdns.LocalDnsPlugin

/**
 * Adds every plug-in of the app to the engine.
 */
object GeneratedPluginRegistrant {
    /**
     * JvmStatic lets Java callers invoke registerWith on the class itself instead of through the
     * object's INSTANCE field.
     */
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(SystemInfoPlugin())
        flutterEngine.plugins.add(HubPlugin())
        flutterEngine.plugins.add(UsbLinkerPlugin())
        flutterEngine.plugins.add(LocalDnsPlugin())
        flutterEngine.plugins.add(ScannerPlugin())
    }
}
