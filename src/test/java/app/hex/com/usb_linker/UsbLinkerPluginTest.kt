/*
 * Tests the usb_linker plug-in against devices placed in the shadow UsbManager. The tests cover
 * listing, opening by id or by vendor and product, writing and closing. They also cover the wait
 * for a permission broadcast and attach and detach events on the events channel. plugIn builds
 * each device with one interface and one bulk endpoint. written reads the plug-in's private
 * usbFinder and the connection of the opened device by reflection, so those field names must stay.
 * Bytes that the plug-in sends are read back from the shadow connection.
 */
package app.hex.com.usb_linker

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import app.hex.com.hipos_app.Host
import app.hex.com.hipos_app.Reply
import app.hex.com.hipos_app.runUntil
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Device path used as the id in every call and as the key of the finder's operation.
 */
private const val NAME = "/dev/bus/usb/001/002"

@RunWith(RobolectricTestRunner::class)
class UsbLinkerPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host()
    private val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager

    /** A printer-like device: one interface with a bulk endpoint, OUT unless outEndpoint is false. */
    private fun plugIn(permitted: Boolean = true, outEndpoint: Boolean = true, name: String = NAME): UsbDevice {
        // Bit 7 of the endpoint address gives the direction: 0x01 is OUT and 0x81 is IN. Type 2 is
        // bulk, with packets of 64 bytes.
        val endpoint = UsbEndpoint(if (outEndpoint) 0x01 else 0x81, 2, 64, 0)
        // Class 7 is the USB printer class. The interface carries the single endpoint built above.
        val usbInterface = UsbInterface(0, 0, "printer", 7, 1, 2).apply { setEndpoints(arrayOf(endpoint)) }
        val configuration = UsbConfiguration(1, "config", 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
        // UsbDevice reads its serial number through this reader, so listDevices can report "SN-1".
        val serial = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "SN-1"
        }
        val device = UsbDevice.Builder(name, 0x0483, 0x5740, 0, 0, 0, "maker", "printer", "1.0", arrayOf(configuration), "SN-1", false, false, false, false, false)
            .build(serial)
        // With permitted false, hasPermission answers false, and opening has to ask for
        // permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted)
        return device
    }

    private fun call(method: String, arguments: Any? = null) = host.call("usb_linker/methods", method, arguments)

    /** What reached the OUT endpoint through the session that the plug-in registered. */
    private fun written(size: Int): ByteArray {
        val finder: UsbFinder = ReflectionHelpers.getField(host.engine.plugins.get(UsbLinkerPlugin::class.java), "usbFinder")
        val connection: UsbDeviceConnection = ReflectionHelpers.getField(finder.getOperation(NAME), "connection")
        // readOutgoingData copies what the connection sent out into a buffer of the given size,
        // for example 3 bytes for a three-byte write.
        return ByteArray(size).also { shadowOf(connection).readOutgoingData(it) }
    }

    @Test
    fun listDevices() {
        plugIn()
        val device = (call("listDevices").value as List<*>).single() as Map<*, *>
        assertEquals(NAME, device["id"])
        assertEquals(0x0483, device["vendorId"])
        assertEquals(0x5740, device["productId"])
        assertEquals("SN-1", device["serialNumber"])
    }

    @Test
    fun openByVendorAndProductAnswersTheOpenedIds() {
        plugIn()
        // This second device has the same vendor and product but only an IN endpoint. The expected
        // answer lists only NAME, so a device without an OUT endpoint is left out.
        plugIn(outEndpoint = false, name = "/dev/bus/usb/001/003")
        assertEquals(listOf(NAME), call("open", mapOf("vendorId" to 0x0483, "productId" to 0x5740)).value)
        // No device matches vendor 1 and product 2.
        assertEquals("NOT_FOUND_DEVICE", call("open", mapOf("vendorId" to 1, "productId" to 2)).code)
    }

    @Test
    fun openWithId() {
        plugIn()
        assertEquals(true, call("openWithID", mapOf("id" to NAME)).value)
        assertEquals("NOT_FOUND_DEVICE", call("openWithID", mapOf("id" to "/dev/bus/usb/009/009")).code)
    }

    @Test
    fun writeOpensTheDeviceAndSendsTheBytesToItsOutEndpoint() {
        plugIn()
        // write opens the device itself and answers the number of bytes written.
        assertEquals(3, call("write", mapOf("id" to NAME, "bytes" to byteArrayOf(27, 64, 10))).value)
        assertArrayEquals(byteArrayOf(27, 64, 10), written(3))
        // Leaving out "bytes" fails before anything is sent.
        assertEquals("INVALID_BYTES", call("write", mapOf("id" to NAME)).code)
        // An unknown id is answered with USB_NOT_FOUND_DEVICE here, while openWithID answers
        // NOT_FOUND_DEVICE for the same case.
        assertEquals("USB_NOT_FOUND_DEVICE", call("write", mapOf("id" to "/dev/bus/usb/009/009", "bytes" to byteArrayOf(1))).code)
    }

    @Test
    fun writeWithFindsTheDeviceByVendorAndProduct() {
        plugIn()
        // writeWith uses the keys "vid" and "pid", not "vendorId" and "productId".
        assertEquals(2, call("writeWith", mapOf("vid" to 0x0483, "pid" to 0x5740, "bytes" to byteArrayOf(29, 86))).value)
        assertArrayEquals(byteArrayOf(29, 86), written(2))
        assertEquals("NOT_FOUND_DEVICE", call("writeWith", mapOf("vid" to 1, "pid" to 2, "bytes" to byteArrayOf(1))).code)
        assertEquals("INVALID_BYTES", call("writeWith", mapOf("vid" to 0x0483, "pid" to 0x5740)).code)
    }

    @Test
    fun close() {
        plugIn()
        call("openWithID", mapOf("id" to NAME))
        assertEquals(true, call("close", mapOf("id" to NAME)).value)
    }

    @Test
    fun deviceWithoutOutEndpointIsRefused() {
        plugIn(outEndpoint = false)
        // A device is opened only if it has an OUT endpoint.
        assertEquals("USB_NO_OUT_ENDPOINT", call("openWithID", mapOf("id" to NAME)).code)
    }

    /** Opens without permission; the permission broadcast, with or without the device, completes it. */
    private fun openAnswered(grant: Boolean): Reply {
        val device = plugIn(permitted = false)
        val reply = Reply()
        // The call goes straight through the messenger with a Reply kept here, so the test can see
        // that it is still pending.
        host.engine.dartExecutor.send("usb_linker/methods", MethodCall("openWithID", mapOf("id" to NAME)), reply)
        // Waits until permissionChannel is no longer empty, then checks that the open has not
        // answered yet.
        runUntil { !permissionChannel.isEmpty }
        assertFalse(reply.done)
        // The answer uses the action that the plug-in listens for. Granting marks the device
        // permitted and puts it in EXTRA_DEVICE. A refusal sends no device and is expected to fail
        // with USB_PERMISSION_DENIED.
        val answer = Intent("com.android.example.USB_PERMISSION")
        if (grant) {
            shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
            answer.putExtra(UsbManager.EXTRA_DEVICE, device)
        }
        app.sendBroadcast(answer)
        runUntil { reply.done }
        return reply
    }

    @Test
    fun permissionIsAskedAndAwaited() {
        assertEquals(true, openAnswered(grant = true).value)
    }

    @Test
    fun refusedPermissionFailsTheOpen() {
        assertEquals("USB_PERMISSION_DENIED", openAnswered(grant = false).code)
    }

    @Test
    fun attachAndDetachEventsWhileListened() {
        // "listen" installs the plug-in's sink. Each event reaches the Dart side as an "event"
        // call on this channel.
        host.call("usb_linker/events", "listen")
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        // One event is expected for each of the two broadcasts.
        runUntil { host.toDart.size == 2 }
        host.call("usb_linker/events", "cancel")
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        // Gives the broadcast sent after "cancel" a chance to arrive. The check below then expects
        // only the two events that were sent while listening.
        runUntil { false }
        // Each event carries only the broadcast's action.
        assertEquals(
            listOf(mapOf("event" to UsbManager.ACTION_USB_DEVICE_ATTACHED), mapOf("event" to UsbManager.ACTION_USB_DEVICE_DETACHED)),
            host.sent("usb_linker/events", "event")
        )
    }
}
