// Stand-in for the Flutter engine's channels (a host program, not served here). The messenger routes
// method calls and event-stream calls by channel name between the plug-ins and the Dart side; values
// pass as they are, with no byte encoding.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    /** The Dart side: gets each call and event that the app sends, with its channel's name. */
    var dart: (channel: String, call: MethodCall) -> Unit = { _, _ -> }

    fun setMessageHandler(channel: String, handler: ((MethodCall, MethodChannel.Result) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A call from the Dart side; a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        handlers[channel]?.invoke(call, reply) ?: reply.notImplemented()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) =
        messenger.setMessageHandler(name, handler?.let { it::onMethodCall })

    fun invokeMethod(method: String, arguments: Any?) = messenger.dart(name, MethodCall(method, arguments))
}

/** The Dart side listens with the method "listen" and stops with "cancel"; events reach it as "event". */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    private val sink = object : EventSink {
        override fun success(event: Any?) = messenger.dart(name, MethodCall("event", event))
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setMessageHandler(name, handler?.let {
        { call, reply ->
            when (call.method) {
                "listen" -> it.onListen(call.arguments, sink).also { reply.success(null) }
                "cancel" -> it.onCancel(call.arguments).also { reply.success(null) }
                else -> reply.notImplemented()
            }
        }
    })
}

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}

interface PluginRegistry {
    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }
}
