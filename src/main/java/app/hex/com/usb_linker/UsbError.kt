/*
 * An exception that pairs a string code with its message.
 */
package app.hex.com.usb_linker

data class UsbError(val code: String, override val message: String) : Exception()
