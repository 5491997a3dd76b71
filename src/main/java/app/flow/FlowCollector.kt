package app.flow

/**
 * Интерфейс, позволяющий получать события (эмитить значения) из Flow.
 */
interface FlowCollector<in T> {
    /**
     * Эмитит значение в коллектор.
     * 
     * @param value Значение для эмита
     */
    suspend fun emit(value: T)
}
