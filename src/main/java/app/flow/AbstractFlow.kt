package app.flow

import app.flow.internal.SafeCollector
import kotlin.coroutines.coroutineContext

/**
 * Аналог kotlinx.coroutines.flow.AbstractFlow.
 * Абстрактная базовая реализация Flow.
 * Оборачивает коллектор в SafeCollector с контекстом текущей корутины.
 */
abstract class AbstractFlow<T> : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        // Captures the caller's coroutine context; subclasses only ever receive this wrapper,
        // never the caller's collector.
        SafeCollector(collector, coroutineContext).apply {
            try {
                doCollect(this)
            } finally {
                // In finally so it runs whether doCollect returns, throws or is cancelled.
                releaseIntercepted()
            }
        }
    }
    
    /**
     * Абстрактный метод для реализации логики сборки.
     * Должен быть реализован в подклассах.
     */
    abstract suspend fun doCollect(collector: FlowCollector<T>)
}
