/*
 * Finds attached USB devices through the system UsbManager and keeps UsbDeviceSession objects
 * under caller-chosen ids. Devices are looked up by their deviceList key or by vendor and product
 * id, or listed as maps built by UsbDeviceInfo. Sessions are only stored and fetched here, never
 * removed.
 */
package app.hex.com.usb_linker

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import io.flutter.Log

class UsbFinder(context: Context) {
  val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
  private val operations: HashMap<String, UsbDeviceSession> = HashMap()

  /**
   * deviceList is keyed by device name, so this returns the device whose key equals id, or null
   * when none matches.
   */
  fun findDeviceById(id: String): UsbDevice? {
    Log.i("Kotlin/UsbFinder", usbManager.deviceList.toString())
    return usbManager.deviceList
      .filterKeys { key ->
        return@filterKeys key ==id
      }.values.firstOrNull()
  }

  /**
   * Returns every device matching both ids, keyed as in deviceList, or an empty map if none match.
   */
  fun findDevicesByVendorAndProduct(vendorId: Int, productId: Int): Map<String, UsbDevice> {
    Log.i("Kotlin/UsbFinder/findVID", "$vendorId,$productId")
    return usbManager.deviceList
      .filterValues { device ->
        return@filterValues device.vendorId == vendorId && device.productId == productId
      }
  }


  fun listDevices(): List<HashMap<String, Any>>? {
    if (usbManager.deviceList == null) {
      return null
    }
    return usbManager.deviceList.map {
      UsbDeviceInfo.toMap(
        it.key, it.value
      )
    }.toList()
  }

  /**
   * Registering again under the same id replaces the earlier session.
   */
  fun registerOperation(id: String, op: UsbDeviceSession) {
    operations[id] = op
  }

  fun getOperation(id: String): UsbDeviceSession? {
    return operations[id]
  }
}
