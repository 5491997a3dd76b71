/*
 * Tests the app.coroutine starters against a dispatcher that runs each block inline and counts
 * dispatches, with a completion that stores the final Result in outcome. Each test checks where
 * the body ran, how often it was dispatched, what reached the completion and what the caller saw
 * thrown. The file-level suppression lets the tests build kotlinx's internal ScopeCoroutine
 * directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class StartersTest {
    /** Runs each dispatched block at once and counts them; fails every dispatch when broken. */
    private class CountingDispatcher(val broken: Boolean = false) : CoroutineDispatcher() {
        var dispatched = 0
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            // Throws before counting or running the block, so a broken start leaves dispatched at
            // 0 and the body unrun.
            if (broken) throw IllegalStateException("dispatcher is down")
            dispatched++
            block.run()
        }
    }

    private var outcome: Result<Any?>? = null
    /**
     * Every completion writes the same outcome field, so a test that starts several coroutines
     * sees only the last result.
     */
    private fun completion(context: CoroutineContext = EmptyCoroutineContext) = Continuation<Any?>(context) { outcome = it }

    @Test
    fun startCoroutineCancellableRunsTheBlockThroughItsDispatcher() {
        val dispatcher = CountingDispatcher()
        val block: suspend Unit.() -> Any? = { 42 }
        block.startCoroutineCancellable(Unit, completion(dispatcher))
        assertEquals(1, dispatcher.dispatched)
        assertEquals(42, outcome!!.getOrThrow())
    }

    @Test
    fun startCoroutineCancellableHandsAFailedStartToCompletionAndRethrows() {
        val block: suspend Unit.() -> Any? = { 42 }
        // The dispatcher's exception is expected at the caller and, as the very same object, in
        // the completion's Result.
        val thrown = assertThrows(IllegalStateException::class.java) { block.startCoroutineCancellable(Unit, completion(CountingDispatcher(broken = true))) }
        assertSame(thrown, outcome!!.exceptionOrNull())
    }

    @Test
    fun resumeWithUnitResumesThroughTheDispatcherAndRethrowsToFatalCompletion() {
        val dispatcher = CountingDispatcher()
        val block: suspend () -> Any? = { "resumed" }
        // createCoroutineUnintercepted gives a continuation that has not gone through the
        // dispatcher, so the single counted dispatch has to come from resumeWithUnit.
        block.createCoroutineUnintercepted(completion(dispatcher)).resumeWithUnit(completion())
        assertEquals(1, dispatcher.dispatched)
        assertEquals("resumed", outcome!!.getOrThrow())

        // This continuation throws from resumeWith itself; resumeWithUnit is expected to pass that
        // exception to the given completion and rethrow it.
        val failing = Continuation<Unit>(EmptyCoroutineContext) { throw IllegalArgumentException("broken") }
        val thrown = assertThrows(IllegalArgumentException::class.java) { failing.resumeWithUnit(completion()) }
        assertSame(thrown, outcome!!.exceptionOrNull())
    }

    @Test
    fun startCoroutineUndispatchedRunsOnTheCallersThreadUntilItSuspends() {
        var suspended: Continuation<Int>? = null
        var thread: Thread? = null
        val block: suspend Unit.() -> Any? = { thread = Thread.currentThread(); suspendCoroutine<Int> { suspended = it } + 1 }
        val dispatcher = CountingDispatcher()
        block.startCoroutineUndispatched(Unit, completion(dispatcher))
        assertSame(Thread.currentThread(), thread)
        assertEquals(0, dispatcher.dispatched)
        assertNull(outcome)
        // Resuming with 6 finishes the body, and 6 + 1 gives 7.
        suspended!!.resume(6)
        assertEquals(7, outcome!!.getOrThrow())

        val failing: suspend Unit.() -> Any? = { throw IllegalArgumentException("bad") }
        // Unlike the dispatched start above, a body that throws at once is expected to land in the
        // completion instead of being thrown to this caller.
        failing.startCoroutineUndispatched(Unit, completion())
        assertEquals("bad", outcome!!.exceptionOrNull()!!.message)
    }

    @Test
    fun runUndispatchedGivesTheValueSuspendsOrThrowsTheCause() {
        // runUndispatched returns the body's value when it completes, gives COROUTINE_SUSPENDED
        // when it suspends, and throws when it fails.
        assertEquals(5, ScopeCoroutine(EmptyCoroutineContext, completion()).runUndispatched(Unit) { 5 })
        val suspending: suspend Unit.() -> Int = { suspendCoroutine { } }
        assertSame(COROUTINE_SUSPENDED, ScopeCoroutine(EmptyCoroutineContext, completion()).runUndispatched(Unit, suspending))
        val failing: suspend Unit.() -> Int = { throw IllegalArgumentException("bad") }
        assertThrows(IllegalArgumentException::class.java) { ScopeCoroutine(EmptyCoroutineContext, completion()).runUndispatched(Unit, failing) }
    }
}
