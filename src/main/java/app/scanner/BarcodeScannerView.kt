/*
 * Embeds a camera barcode scanner in a Flutter screen. Dart controls it over one method channel,
 * and permission outcomes and decoded barcodes go back over a second channel. The camera view is
 * created the first time the engine asks for the view. Registered lifecycle callbacks pause and
 * resume it with the host Activity unless Dart has paused the preview. startCamera requests camera
 * permission, starts continuous decoding, and filters results by the requested formats. Each
 * accepted result can turn the torch off and pause the preview, and dispose undoes the
 * registrations made in init.
 */
package app.scanner

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View

import app.activity.ActivityHolder

import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformView

class BarcodeScannerView(messenger: BinaryMessenger, private val viewId: Int) : PlatformView, MethodChannel.MethodCallHandler,
    PluginRegistry.RequestPermissionsResultListener {
	/**
	 * Set only by pauseCamera and cleared only by resumeCamera. While it is true, lifecycle
	 * resumes and getView do not call resume().
	 */
	private var paused = false
	/**
	 * Created by getView and set to null by dispose. While it is null, the pause, resume and flash
	 * commands reply with the no-view error.
	 */
	private var barcodeView: BarcodeView? = null
	/**
	 * Becomes true once a grant is seen through this view's permission flow.
	 */
	private var permissionGranted = false
	private val channel = MethodChannel(messenger, "hipos_barcode_scanner")
	/**
	 * Outgoing only: carries onPermissionSet and barcode_result_callback to Dart.
	 */
	private val resultChannel = MethodChannel(messenger, "hipos_barcode_scanner_result")
	/**
	 * When true, an accepted barcode turns the torch off if this view had turned it on.
	 */
	private var autoCloseFlash = true
	/**
	 * When false, the preview is paused after each accepted barcode.
	 */
	private var autoKeepPreview = false
	/**
	 * Tracks the torch as last set through toggleFlash. It is not read back from the camera.
	 */
	private var torchOn = false

	override fun getView(): View {
		return getOrCreateBarcodeView()!!
	}

	/**
	 * Captured once at construction. If no Activity is held then, no lifecycle callbacks are
	 * registered or removed.
	 */
	private val application = ActivityHolder.activity?.application
	private val lifecycleCallbacks: Application.ActivityLifecycleCallbacks

	init {
		ActivityHolder.activityBinding?.addRequestPermissionsResultListener(this)
		channel.setMethodCallHandler(this)
		// Only the held Activity's pause and resume affect the camera. They act only while the
		// camera is permitted and Dart has not paused the preview.
		lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
			override fun onActivityPaused(activity: Activity) {
				if (activity == ActivityHolder.activity) {
					if (!paused && isCameraPermitted) {
						barcodeView?.pause()
					}
				}
			}

			override fun onActivityResumed(activity: Activity) {
				if (activity == ActivityHolder.activity) {
					if (!paused && isCameraPermitted) {
						barcodeView?.resume()
					}
				}
			}

			override fun onActivityStarted(activity: Activity) {}
			override fun onActivityStopped(activity: Activity) {}
			override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
			override fun onActivitySaveInstanceState(activity: Activity, savedState: Bundle) {}
			override fun onActivityDestroyed(activity: Activity) {}
		}
		application?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
	}

	/**
	 * Lifecycle callbacks are removed before the camera is paused, so a later Activity resume no
	 * longer reaches this view.
	 */
	override fun dispose() {
		application?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
		ActivityHolder.activityBinding?.removeRequestPermissionsResultListener(this)
		channel.setMethodCallHandler(null)
		barcodeView?.pause()
		barcodeView = null
	}

	override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
		when (call.method) {
			"getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
			"startCamera" -> (call.arguments as? List<Int>).startCamera(result)
			"stopCameraDecoding" -> {
				stopCamera()
				result.success(null)
			}
			"pauseCameraPreview" -> pauseCamera(result)
			"resumeCameraPreview" -> resumeCamera(result)
			"toggleFlash" -> {
				toggleFlash(result)
			}

			"isAutoCloseFlash" -> {
				setAutoCloseFlash(call.arguments)
				result.success(null)
			}

			"isAutoKeepPreview" -> {
				setAutoKeepPreview(call.arguments)
				result.success(null)
			}

			else -> result.notImplemented()
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
		// Results of other requests are left to their own listeners.
		if (requestCode != CAMERA_REQUEST_ID + viewId) return false
		// An empty grantResults array counts as a denial.
		if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			permissionGranted = true
			resultChannel.invokeMethod(
				"onPermissionSet", true
			)
		} else {
			permissionGranted = false
			resultChannel.invokeMethod(
				"onPermissionSet", false
			)
		}

		return permissionGranted
	}

	/**
	 * Below Android M permission is treated as already granted. Otherwise, if the permission is
	 * not yet held, the outcome arrives later through onRequestPermissionsResult under the code
	 * CAMERA_REQUEST_ID + viewId; for example, view 2 uses 513469798.
	 */
	private fun requestCameraPermission(result: MethodChannel.Result) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityHolder.activity?.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				permissionGranted = true
				resultChannel.invokeMethod("onPermissionSet", true)
			} else {
				ActivityHolder.activity?.requestPermissions(
					arrayOf(Manifest.permission.CAMERA),
					CAMERA_REQUEST_ID + viewId
				)
			}
		} else {
			permissionGranted = true
			resultChannel.invokeMethod("onPermissionSet", true)
		}
	}

	/**
	 * Decoding starts right after the permission request, without waiting for its outcome. If no
	 * view exists yet, decodeContinuous is skipped but Dart still gets success.
	 */
	private fun List<Int>?.startCamera(result: MethodChannel.Result) {
		val specificDecodeList = ArrayList<BarcodeFormat>()
		try {
			requestCameraPermission(result)
			this?.forEach {
				// Each int is an ordinal of BarcodeFormat. An index out of range throws, is reported
				// as error "0001" and starts no decoding.
				specificDecodeList.add(BarcodeFormat.values()[it])
			}
		} catch (ex: java.lang.Exception) {
			result.error(
				"0001",
				null,
				null
			)
			return
		}

		// The callback captures this call's format filter and applies it to every decoded barcode.
		barcodeView?.decodeContinuous(
			object : BarcodeCallback {
				override fun possibleResultPoints(resultPoints: List<ResultPoint>) = Unit
				override fun barcodeResult(result: BarcodeResult) {
					handleBarcodeResult(specificDecodeList,result)
				}
			}
		)
		result.success(null)
	}

	private fun stopCamera() {
		barcodeView?.stopDecoding()
	}

	/**
	 * A null result marks an internal call from handleBarcodeResult, which gets no reply.
	 */
	private fun pauseCamera(result: MethodChannel.Result?) {
		if (barcodeView == null) {
			if (result != null) sendNoBarcodeViewError(result)
			return
		}

		barcodeView?.let {
			// paused changes only when isPreviewActive is true. Repeated calls still reply true.
			if (it.isPreviewActive) {
				paused = true
				it.pause()
			}
		}
		result?.success(true)
	}

	/**
	 * This mirrors pauseCamera: paused is cleared only when the preview is inactive, and every
	 * call with a view replies true.
	 */
	private fun resumeCamera(result: MethodChannel.Result) {
		if (barcodeView == null) {
			sendNoBarcodeViewError(result)
			return
		}

		barcodeView?.let {
			if (!it.isPreviewActive) {
				paused = false
				it.resume()
			}
		}
		result.success(true)
	}

	/**
	 * getView can be called many times. The view is created once, and later calls run resume() unless
	 * paused.
	 */
	private fun getOrCreateBarcodeView(): BarcodeView? {
		if (barcodeView == null) {
			// The held Activity serves as the view's context.
			barcodeView = BarcodeView(ActivityHolder.activity)
		} else {
			if (!paused) {
				barcodeView?.resume()
			}
		}

		return barcodeView
	}

	private fun handleBarcodeResult(specificDecodeList: List<BarcodeFormat>, result: BarcodeResult) {
		// An empty filter accepts every format. For example, a filter of [QR_CODE] drops a
		// CODE_128 result without notifying Dart.
		if (specificDecodeList.size == 0 || specificDecodeList.contains(result.barcodeFormat)) {
			val barcodeResult = mapOf(
				"resultContent" to result.text,
				"type" to result.barcodeFormat.name,
				"rawBytes" to result.rawBytes,
			)

			resultChannel.invokeMethod(
				"barcode_result_callback", barcodeResult
			)

			// The torch is switched off before the preview is paused, so autoCloseFlash works
			// whether or not autoKeepPreview is set.
			if (autoCloseFlash && torchOn) toggleFlash(null)
			if (!autoKeepPreview) pauseCamera(null)
		}
	}

	/**
	 * A null result marks an internal call, which receives neither success nor error replies.
	 */
	private fun toggleFlash(result: MethodChannel.Result?) {
		if (barcodeView == null && result != null) {
			sendNoBarcodeViewError(result)
			return
		}

		if (hasFlash()) {
			barcodeView!!.setTorch(!torchOn)
			// torchOn flips only after setTorch returns, so it follows the requested state.
			torchOn = !torchOn
			result?.success(torchOn)
		} else {
			result?.error(
				"404",
				"This device doesn't support flash",
				null
			)
		}
	}

	private fun sendNoBarcodeViewError(result: MethodChannel.Result) {
		result.error("404", "No barcode view found", null)
	}

	/**
	 * Only Boolean values change the setting. Any other value keeps the current one, and the
	 * caller still replies success. setAutoKeepPreview follows the same rule.
	 */
	private fun setAutoCloseFlash(value: Any?) {
		if (value !is Boolean)
			return
		autoCloseFlash = value
	}

	private fun setAutoKeepPreview(value: Any?) {
		if (value !is Boolean)
			return
		autoKeepPreview = value
	}

	/**
	 * When no grant is recorded, this falls back to a live check, so a permission granted
	 * elsewhere still lets lifecycle callbacks drive the camera. It does not update
	 * permissionGranted.
	 */
	private val isCameraPermitted: Boolean
		get() {
			if (!permissionGranted) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ActivityHolder.activity?.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
						return true
					}
				} else {
					return true
				}
				return false
			}
			return true
		}

	/**
	 * Checks a device-wide feature, not the torch of the camera in use.
	 */
	private fun hasFlash() = hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

	/**
	 * Requires a held Activity; with none it throws.
	 */
	private fun hasSystemFeature(feature: String) = ActivityHolder.activity!!.packageManager.hasSystemFeature(feature)

	companion object {
		// Added to the view id to build the camera permission request code
		private const val CAMERA_REQUEST_ID = 513469796
	}
}
