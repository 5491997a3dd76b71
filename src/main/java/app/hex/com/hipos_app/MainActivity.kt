package app.hex.com.hipos_app

import android.content.Context
import android.hardware.display.DisplayManager
import app.banner.BannerPresentation
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The Flutter activity; it also shows the banner on the first presentation display, if any, and
 * answers showImages on hipos_banner with whether a banner is shown.
 */
class MainActivity : FlutterActivity() {
    private var banner: BannerPresentation? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val displays = (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        banner = displays.firstOrNull()?.let { BannerPresentation(this, it).apply { show() } }
        MethodChannel(flutterEngine.dartExecutor, "hipos_banner").setMethodCallHandler { call, result ->
            if (call.method != "showImages") return@setMethodCallHandler result.notImplemented()
            banner?.showImages(call.argument<List<String>>("images").orEmpty(), (call.argument<Number>("loopTime") ?: 15000).toLong())
            result.success(banner != null)
        }
    }
}
