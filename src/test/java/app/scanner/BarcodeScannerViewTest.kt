/*
 * Tests the scanner platform view that the factory "hipos_barcode_scanner_view" makes, and the
 * "hipos_barcode_scanner" channel that the view serves. Results and permission answers come back
 * on "hipos_barcode_scanner_result". Camera permission is granted through the shadow application.
 * Decoded barcodes are pushed by calling the BarcodeView's private callback field, so the order
 * getView, startCamera, then scan follows the path a real decode takes. Each test builds its own
 * Host and view with id 2.
 */
package app.scanner

import android.Manifest
import android.content.pm.PackageManager
import app.hex.com.hipos_app.Host
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import io.flutter.plugin.platform.PlatformView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BarcodeScannerViewTest {
    private val host = Host()
    private val platformView: PlatformView =
        host.engine.platformViewRegistry.factories.getValue("hipos_barcode_scanner_view").create(host.activity, 2, null)

    private fun call(method: String, arguments: Any? = null) = host.call("hipos_barcode_scanner", method, arguments)

    private fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    /** The camera's stand-in: the callback that decodeContinuous installed, fed a decoded barcode. */
    private fun scan(view: BarcodeView, format: BarcodeFormat) {
        // decodeContinuous keeps its callback in this field, and stopDecoding sets it back to
        // null.
        val callback: BarcodeCallback = ReflectionHelpers.getField(view, "callback")
        callback.barcodeResult(BarcodeResult(Result("hello", byteArrayOf(1, 2), null, format), null))
    }

    private fun results() = host.sent("hipos_barcode_scanner_result", "barcode_result_callback").map { it as Map<*, *> }

    @Test
    fun viewIsMadeOnceResumedByGetViewAndPausedByDispose() {
        // The application's private list of lifecycle callbacks, read to count what the view
        // registers.
        val callbacks: List<*> = ReflectionHelpers.getField(host.activity.application, "mActivityLifecycleCallbacks")
        val view = platformView.getView() as BarcodeView
        assertTrue(view.isCameraClosed)
        // getView answers the same view each time, and this second call resumes it.
        assertSame(view, platformView.getView())
        assertFalse(view.isCameraClosed)
        val registered = callbacks.size
        platformView.dispose()
        assertTrue(view.isCameraClosed)
        // dispose unregisters exactly one lifecycle callback and takes the channel handler away.
        assertEquals(registered - 1, callbacks.size)
        assertTrue(call("getPlatformVersion").notImplemented)
        // After dispose, a result with the scanner's request code no longer reaches a listener, so
        // no onPermissionSet is sent.
        host.activity.onRequestPermissionsResult(513469798, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(host.sent("hipos_barcode_scanner_result", "onPermissionSet").isEmpty())
    }

    @Test
    fun startCameraSendsResultsOfTheListedFormatsThenPausesThePreview() {
        grantCamera()
        val view = platformView.getView() as BarcodeView
        // Formats are passed as BarcodeFormat ordinals, here only QR_CODE. With permission already
        // granted, true is sent at once.
        assertTrue(call("startCamera", listOf(BarcodeFormat.QR_CODE.ordinal)).done)
        assertEquals(listOf(true), host.sent("hipos_barcode_scanner_result", "onPermissionSet"))
        // EAN_13 is not in the list, so no result is sent.
        scan(view, BarcodeFormat.EAN_13)
        assertTrue(results().isEmpty())
        platformView.getView()
        // With previewActive forced true, the QR_CODE scan below is expected to be sent exactly
        // once.
        ReflectionHelpers.setField(view, "previewActive", true)
        scan(view, BarcodeFormat.QR_CODE)
        val result = results().single()
        assertEquals("hello", result["resultContent"])
        assertEquals("QR_CODE", result["type"])
        assertArrayEquals(byteArrayOf(1, 2), result["rawBytes"] as ByteArray)
        // By default the preview pauses after a result.
        assertTrue(view.isCameraClosed)
        platformView.getView()
        assertTrue("a paused preview stays paused", view.isCameraClosed)
        assertEquals(true, call("resumeCameraPreview").value)
        assertTrue(call("stopCameraDecoding").done)
        // stopCameraDecoding clears the decode callback.
        assertNull(ReflectionHelpers.getField<BarcodeCallback?>(view, "callback"))
    }

    @Test
    fun autoKeepPreviewAndAutoCloseFlashSettings() {
        grantCamera()
        // Declaring a flash lets toggleFlash work. Without it, the errors test gets "This device
        // doesn't support flash".
        shadowOf(host.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val view = platformView.getView() as BarcodeView
        assertTrue(call("isAutoKeepPreview", true).done)
        // The string "no" is not a boolean. The scan below still closes the torch, so auto close
        // stays in effect.
        call("isAutoCloseFlash", "no")
        // With null formats, an EAN_13 scan is still sent below.
        call("startCamera", null)
        // toggleFlash answers the torch state after toggling: true when it is now lit.
        assertEquals(true, call("toggleFlash").value)
        platformView.getView()
        ReflectionHelpers.setField(view, "previewActive", true)
        scan(view, BarcodeFormat.EAN_13)
        assertEquals(1, results().size)
        assertFalse("the preview is kept", view.isCameraClosed)
        assertEquals("the torch was closed", true, call("toggleFlash").value)
        call("isAutoCloseFlash", false)
        scan(view, BarcodeFormat.EAN_13)
        // With auto close off, the torch is still lit after the scan, so this toggle turns it off
        // and answers false.
        assertEquals("the torch stays lit", false, call("toggleFlash").value)
    }

    @Test
    fun cameraPermissionDenied() {
        call("startCamera", emptyList<Int>())
        // No grant was made, so startCamera asks for CAMERA with the request code checked below.
        val request = shadowOf(host.activity).lastRequestedPermission
        // A result with another request code must be ignored.
        host.activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(513469798, request.requestCode)
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(false), host.sent("hipos_barcode_scanner_result", "onPermissionSet"))
    }

    @Test
    fun errors() {
        // No view exists before getView: pause answers with this message, and resume answers with
        // code "404".
        assertEquals("No barcode view found", call("pauseCameraPreview").message)
        assertEquals("404", call("resumeCameraPreview").code)
        platformView.getView()
        assertEquals("This device doesn't support flash", call("toggleFlash").message)
        grantCamera()
        // An ordinal equal to values().size is one past the last format and is answered with code
        // "0001".
        assertEquals("0001", call("startCamera", listOf(BarcodeFormat.values().size)).code)
    }

    @Test
    fun activityPauseAndResumeFollowThePreview() {
        grantCamera()
        val view = platformView.getView() as BarcodeView
        // The view follows the activity: pausing closes the camera and resuming reopens it.
        host.controller.pause()
        assertTrue(view.isCameraClosed)
        host.controller.resume()
        assertFalse(view.isCameraClosed)
    }
}
