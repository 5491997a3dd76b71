package app.hex.com.usb_linker

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

private const val WRITE_TIMEOUT_MS = 3000

/**
 * One opened device: its connection and the claimed interface with a bulk OUT endpoint.
 */
class UsbDeviceSession(private val context: Context, private val usbManager: UsbManager, private val device: UsbDevice) {
    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var outEndpoint: UsbEndpoint? = null

    /**
     * Asks permission where it is not held, opens the device and claims its first interface that
     * has a bulk OUT endpoint; each failure throws UsbError.
     */
    suspend fun open() {
        if (!requestPermission(context, usbManager, device, true)) {
            throw UsbError("USB_PERMISSION_DENIED", "permission denied")
        }
        val conn = usbManager.openDevice(device) ?: throw UsbError("USB_OPEN_FAILED", "open device failed")
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            val out = (0 until intf.endpointCount).map { intf.getEndpoint(it) }.firstOrNull {
                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
            } ?: continue
            conn.claimInterface(intf, true)
            connection = conn
            usbInterface = intf
            outEndpoint = out
            return
        }
        conn.close()
        throw UsbError("USB_NO_OUT_ENDPOINT", "no bulk out endpoint")
    }

    /** Sends the bytes to the OUT endpoint and gives the count sent. */
    fun write(bytes: ByteArray): Int {
        val count = connection?.bulkTransfer(outEndpoint, bytes, bytes.size, WRITE_TIMEOUT_MS) ?: -1
        if (count < 0) {
            throw UsbError("USB_WRITE_FAILED", "write failed")
        }
        return count
    }

    fun close() {
        connection?.releaseInterface(usbInterface)
        connection?.close()
        connection = null
    }
}
