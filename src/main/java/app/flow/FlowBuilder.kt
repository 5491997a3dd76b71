package app.flow

/**
 * Builder для создания Flow из lambda.
 * 
 * Использование:
 * ```
 * flow {
 *     for (item in items) {
 *         emit(item)
 *     }
 * }
 * ```
 * 
 * @param block Lambda, которое может приостанавливаться и эмитить значения
 * @return Flow, который можно собрать с помощью collect
 */
fun <T> flow(block: suspend FlowCollector<T>.() -> Unit): Flow<T> {
    // Nothing runs here; the block runs anew on each collect call.
    return SafeFlow(block)
}
