/*
 * Contract for suspending streams that push their values into a FlowCollector.
 */
package app.flow

interface Flow<out T> {
    suspend fun collect(collector: FlowCollector<T>)
}
