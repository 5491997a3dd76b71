package app.flow.internal

import app.flow.FlowCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Hands each value to the wrapped collector, only from the collecting coroutine's context and only
 * until releaseIntercepted.
 */
internal class SafeCollector<T>(
    private val collector: FlowCollector<T>,
    private val collectContext: CoroutineContext
) : FlowCollector<T> {
    private var released = false

    override suspend fun emit(value: T) {
        check(!released) { "Flow collector is released: emission after collect has ended" }
        val emitContext = coroutineContext
        check(emitContext == collectContext) {
            "Flow invariant is violated: collected in $collectContext, emitted from $emitContext"
        }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
