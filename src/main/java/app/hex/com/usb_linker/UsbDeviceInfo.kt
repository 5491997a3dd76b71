/*
 * Turns a UsbDevice, together with the caller's id, into a string-keyed HashMap. Null product name
 * and serial number become empty strings, because the map's Any value type does not allow nulls.
 */
package app.hex.com.usb_linker

import android.hardware.usb.UsbDevice

object UsbDeviceInfo {
  fun toMap(id: String, device: UsbDevice): HashMap<String, Any> {
    @Suppress("HardwareIds")
    return HashMap(mapOf<String, Any>(
      "id" to id,
      "deviceName" to device.deviceName,
      "deviceId" to device.deviceId,
      "deviceProtocol" to device.deviceProtocol,
      "productId" to device.productId,
      "vendorId" to device.vendorId,
      "version" to device.version,
      "productName" to (device.productName ?: ""),
      "serialNumber" to (device.serialNumber ?: ""),
    ))
  }
}
