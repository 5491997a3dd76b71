/*
 * Bridges Flutter to Android USB host access. A method channel sends requests to list, open, write
 * to and close devices, and an event channel forwards USB state changes to Dart while a listener
 * is attached. Device lookup and a registry of open sessions keyed by device id live in usbFinder,
 * so a session opened by one call is reused by later write and close calls. onAttachedToEngine
 * must run before any call or listen, since it sets every lateinit field. Device work runs on
 * GlobalScope, and replies are posted back through MainScope so results are delivered on the main
 * thread.
 */
package app.hex.com.usb_linker

import android.content.Context
import android.hardware.usb.UsbDevice
import android.os.Build

import io.flutter.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class UsbLinkerPlugin : FlutterPlugin, MethodCallHandler, StreamHandler {

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Carries USB state events to Dart; applicationContext is kept to register and unregister
     * receivers and to build sessions.
     */
    private lateinit var eventChannel: EventChannel
    private lateinit var applicationContext: Context

    /**
     * Shared by every operation below: it finds devices and holds the id-to-session registry that
     * write and close depend on.
     */
    private lateinit var usbFinder: UsbFinder

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "usb_linker/methods")
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "usb_linker/events")
        eventChannel.setStreamHandler(this)
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
        usbFinder = UsbFinder(flutterPluginBinding.applicationContext)
        // Paired with unregisterPermissionReceiver in onDetachedFromEngine, so the receiver lives
        // exactly as long as the engine attachment.
        flutterPluginBinding.applicationContext.registerPermissionReceiver()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing both handlers stops the channels from delivering calls or listen requests to
        // this instance after detach.
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        binding.applicationContext.unregisterPermissionReceiver()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "listenBarcode" -> {
                MainScope().launch {

                }
            }

            "listDevices" -> {
                // Device listing is only attempted on API 23 and above; older versions get an
                // empty list instead of an error, so Dart can treat both cases the same way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    listDevices(result)
                } else {
                    result.success(listOf<Map<String, Any>>())
                }
            }

            "open" -> {
                GlobalScope.launch {
                    // Absent ids default to 0 and still go through lookup; if nothing matches, the
                    // reply is NOT_FOUND_DEVICE.
                    val vendorId = call.argument<Int>("vendorId") ?: 0
                    val productId = call.argument<Int>("productId") ?: 0
                    open(vendorId, productId, result)
                }
            }

            "openWithID" -> {
                GlobalScope.launch {
                    val devID = call.argument<String>("id") ?: ""
                    open(devID, result)
                }
            }

            "write" -> {
                GlobalScope.launch {
                    val devID = call.argument<String>("id") ?: ""
                    val bytes = call.argument<ByteArray>("bytes")

                    // An absent bytes argument is reported as INVALID_BYTES instead of reaching
                    // write.
                    if (bytes != null) {
                        write(devID, bytes, result)
                    } else {
                        MainScope().launch {
                            result.error("INVALID_BYTES", "invalid bytes of write", null)
                        }
                    }
                }
            }

            "writeWith" -> {
                GlobalScope.launch {
                    val vid = call.argument<Int>("vid") ?: 0
                    val pid = call.argument<Int>("pid") ?: 0
                    val bytes = call.argument<ByteArray>("bytes")

                    if (bytes != null) {
                        writeWith(vid, pid, bytes, result)
                    } else {
                        MainScope().launch {
                            result.error("INVALID_BYTES", "invalid bytes of write", null)
                        }
                    }
                }

            }

            "close" -> {
                GlobalScope.launch {
                    val devID = call.argument<String>("id") ?: ""
                    close(devID, result)
                }
            }

            else -> result.notImplemented()
        }
    }

    fun listDevices(result: Result) {
        result.success(usbFinder.listDevices())
    }

    override fun onListen(arguments: Any?, eventSink: EventSink) {
        // A receiver is registered on each listen and removed on cancel, so events flow only while
        // Dart is subscribed.
        applicationContext.registerUsbStateReceiver(eventSink)
    }

    override fun onCancel(arguments: Any?) {
        applicationContext.unregisterUsbStateReceiver()
    }

    /**
     * Tries to open every device matching the pair, and one failure does not stop the rest. The
     * reply lists only the ids that opened: for example, with two matches where the second throws,
     * Dart receives a one-element list. Any failed ids are left out of the reply.
     */
    private suspend fun open(vendorId: Int, productId: Int, result: Result) {
        val devices = usbFinder.findDevicesByVendorAndProduct(vendorId, productId)
        if (devices.isEmpty()) {
            MainScope().launch {
                result.error("NOT_FOUND_DEVICE", "not found", null)
            }
            return
        }

        val successIDs = mutableListOf<String>()
        val errorIDs = mutableListOf<String>()
        devices.forEach {
            try {
                openDevice(it.key, it.value)
                successIDs.add(it.key)
            } catch (_: Exception) {
                errorIDs.add(it.key)
            }
        }

        MainScope().launch {
            result.success(successIDs)
        }
    }

    /**
     * Only UsbError is turned into an error reply with its own code and message; the session is
     * registered only after open succeeds.
     */
    private suspend fun open(devID: String, result: Result) {
        val dev = usbFinder.findDeviceById(devID)
        if (dev == null) {
            Log.e("UsbLinker/open", "连接失败：NOT_FOUND_DEVICE")
            MainScope().launch {
                result.error("NOT_FOUND_DEVICE", "not found", null)
            }
            return
        }

        val session = UsbDeviceSession(applicationContext, usbFinder.usbManager, dev)
        try {
            session.open()
            usbFinder.registerOperation(devID, session)
            MainScope().launch {
                result.success(true)
                Log.i("UsbLinker/open", "连接成功 " + devID)
            }
        } catch (th: UsbError) {
            Log.e("UsbLinker/open", "连接失败 " + devID)
            MainScope().launch {
                result.error(th.code, th.message, null)
            }
        }
    }

    /**
     * Logs the failure and rethrows, so the multi-device open can skip the device and write can
     * propagate the error; nothing is registered unless open succeeds.
     */
    private suspend fun openDevice(devId: String, dev: UsbDevice): UsbDeviceSession {
        val session = UsbDeviceSession(applicationContext, usbFinder.usbManager, dev)
        try {
            session.open()
            usbFinder.registerOperation(devId, session)
            return session
        } catch (th: Exception) {
            Log.e("flutter/write", "open device error :" + th.message.orEmpty())
            throw th
        }
    }

    /**
     * The device is looked up before the session, so a missing device yields USB_NOT_FOUND_DEVICE
     * even if a session is registered. With no session, one is opened and registered on demand,
     * and the reply is the count returned by op.write. Only UsbError is mapped to an error reply.
     */
    private suspend fun write(devID: String, bytes: ByteArray, result: Result) {
        try {
            val dev = usbFinder.findDeviceById(devID)
            var op = usbFinder.getOperation(devID)
            if (dev == null) {
                throw UsbError("USB_NOT_FOUND_DEVICE", "not found device")
            }

            if (op == null) {
                op = openDevice(devID, dev)
            }

            val count = op.write(bytes)
            MainScope().launch {
                result.success(count)
            }

        } catch (th: UsbError) {
            MainScope().launch {
                result.error(th.code, th.message, null)
            }
        }
    }

    private suspend fun writeWith(vid: Int, pid: Int, data: ByteArray, result: Result) {
        // When several devices match, the first key in the map's iteration order is used and the
        // others are ignored.
        val devID = usbFinder.findDevicesByVendorAndProduct(vid, pid).keys.firstOrNull()
        if (devID == null) {
            MainScope().launch {
                result.error("NOT_FOUND_DEVICE", "not found", null)
            }
            return
        }
        write(devID, data, result)
    }

    private suspend fun close(devId: String, result: Result) {
        // The reply is true whether or not a session was registered, so closing an unknown id
        // still reports success.
        val op = usbFinder.getOperation(devId)
        op?.close()
        MainScope().launch {
            result.success(true)
        }
    }
}
