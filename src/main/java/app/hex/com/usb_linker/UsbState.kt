/*
 * Forwards USB attach and detach broadcasts to an EventSink, each as a map whose "event" key holds
 * the intent action. The receiver is a single object, and its register and unregister calls are
 * synchronized and guarded by a flag. Only the first register call installs the receiver and
 * stores its sink. Later calls return null and keep the earlier sink until unregister runs.
 */
package app.hex.com.usb_linker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import io.flutter.plugin.common.EventChannel.EventSink

private val usbStateReceiver = object : BroadcastReceiver() {
  private var registered = false
  private var eventSink: EventSink? = null

  fun register(context: Context, sink: EventSink?): Intent? =
      synchronized(this) {
        try {
          return if (!registered) {
            val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            eventSink = sink
            context.registerReceiver(this, filter)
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
    if (intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED
          || intent?.action == UsbManager.ACTION_USB_DEVICE_DETACHED
       ) {
      // Events that arrive while no sink is set are dropped.
      if (eventSink == null) return

      // The action cannot be null here, because the check above matched it to one of the two USB
      // actions.
      eventSink?.success(hashMapOf("event" to intent.action!!))
    }
  }
}

fun Context.registerUsbStateReceiver(eventSink: EventSink?) = usbStateReceiver.register(this, eventSink)

fun Context.unregisterUsbStateReceiver() = usbStateReceiver.unregister(this)
