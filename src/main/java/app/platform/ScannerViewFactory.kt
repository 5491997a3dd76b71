/*
 * Builds one BarcodeScannerView for each platform view the engine requests. It passes the shared
 * messenger and the view id and ignores the context and creation arguments.
 */
package app.platform

import android.content.Context

import app.scanner.BarcodeScannerView

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ScannerViewFactory(private val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return BarcodeScannerView(messenger, viewId)
    }
}
