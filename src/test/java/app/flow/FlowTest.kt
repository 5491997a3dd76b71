/*
 * Checks the app's flow builder with a collector that appends to a list. Values arrive in order
 * and the block reruns on every collect. Emitting from another context fails, and an emitter kept
 * past the end of collect refuses to emit.
 */
package app.flow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FlowTest {
    private val collected = ArrayList<Int>()
    private val collector = object : FlowCollector<Int> {
        override suspend fun emit(value: Int) {
            collected.add(value)
        }
    }

    @Test
    fun flowEmitsInOrderAndRunsItsBlockOnEachCollect() = runBlocking {
        var runs = 0
        val numbers = flow { runs++; emit(1); emit(2) }
        numbers.collect(collector)
        numbers.collect(collector)
        assertEquals(listOf(1, 2, 1, 2), collected)
        assertEquals(2, runs)
    }

    @Test
    fun emissionFromAnotherContextIsRefused() = runBlocking {
        // withContext moves emit onto Dispatchers.Default, a context other than the collecting
        // one, so the emission is expected to fail before the value reaches collected.
        val failure = runCatching { flow { withContext(Dispatchers.Default) { emit(1) } }.collect(collector) }.exceptionOrNull()
        assertTrue(failure is IllegalStateException)
        assertTrue(collected.isEmpty())
    }

    @Test
    fun emissionAfterCollectHasEndedIsRefused() = runBlocking {
        var leaked: FlowCollector<Int>? = null
        // this is the flow's emitter, captured so it can be called after collect returns.
        flow { leaked = this }.collect(collector)
        assertTrue(runCatching { leaked!!.emit(1) }.exceptionOrNull() is IllegalStateException)
        assertTrue(collected.isEmpty())
    }
}
