package app.flow

/**
 * Внутренний класс для создания Flow из блока.
 */
internal class SafeFlow<T>(
    private val block: suspend FlowCollector<T>.() -> Unit
) : AbstractFlow<T>() {
    /**
     * The collector here is the SafeCollector from collect, so every emit goes through it.
     */
    override suspend fun doCollect(collector: FlowCollector<T>) {
        collector.block()
    }
}
