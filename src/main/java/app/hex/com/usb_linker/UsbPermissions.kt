/*
 * Asks the user for permission on a USB device and suspends until the answer comes back as a
 * broadcast. requestPermission queues a CompletableDeferred in permissionChannel, registers the
 * receiver if it is not yet registered, and sends the request with a PendingIntent. When the
 * ACTION_USB_PERMISSION broadcast arrives, the receiver takes the queued deferred and completes it
 * with whether the intent carried a device. The caller's result is then checked once more against
 * UsbManager.hasPermission.
 */
package app.hex.com.usb_linker

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

private const val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"

// Pending permission requests, completed one by one by the permission broadcast
val permissionChannel = Channel<CompletableDeferred<Boolean>>(1)
/**
 * register and unregister are synchronized on this object and guarded by a flag, so the receiver
 * is registered at most once at a time.
 */
private val permissionReceiver = object : BroadcastReceiver() {
  private var registered = false

  fun register(context: Context): Intent? =
      synchronized(this) {
        try {
          return if (!registered) {
            context.registerReceiver(this, IntentFilter(ACTION_USB_PERMISSION))
          } else {
            null
          }
        } finally {
          registered = true
        }
      }

  fun unregister(context: Context) =
      synchronized(this) {
        if (registered) {
          try {
            context.unregisterReceiver(this)
          } finally {
            registered = false
          }
        }
      }

  override fun onReceive(context: Context?, intent: Intent?) {
    if (intent?.action != ACTION_USB_PERMISSION) return

    val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)

    // poll returns null when nothing is queued, so a broadcast that no caller is waiting for is
    // ignored.
    runBlocking<Unit> { permissionChannel.poll()?.complete(device != null) }
  }

  val isRegistered: Boolean
    get() = registered
}

suspend fun requestPermission(
    context: Context,
    usbManager: UsbManager,
    device: UsbDevice,
    usePermissionMethod: Boolean
): Boolean {
  if (usbManager.hasPermission(device)) return true
  // With no receiver registered and usePermissionMethod false, no request is sent and the answer
  // is false.
  if (!permissionReceiver.isRegistered && !usePermissionMethod) return false

  val completer = CompletableDeferred<Boolean>()
  // The channel buffers one request, so a second caller's send suspends until the receiver has
  // polled the first.
  permissionChannel.send(completer)

  if (!permissionReceiver.isRegistered) {
    context.registerPermissionReceiver()
  }
  sendPermissionRequest(context, usbManager, device)

  // true only if the broadcast carried a device and the manager now reports permission for it.
  return completer.await() && usbManager.hasPermission(device)
}

private fun sendPermissionRequest(context: Context, usbManager: UsbManager, device: UsbDevice) {
  usbManager.requestPermission(
      device,
      // From Android 12 the flag must say mutable, so that the system can add the device extra.
      PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION),
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
  )
}

/**
 * Returns registerReceiver's result, or null when the receiver was already registered.
 */
fun Context.registerPermissionReceiver() = permissionReceiver.register(this)

fun Context.unregisterPermissionReceiver() = permissionReceiver.unregister(this)
