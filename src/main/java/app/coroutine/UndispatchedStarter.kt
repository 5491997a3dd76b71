/*
 * Runs a coroutine body at once on the calling thread, without dispatching, up to its first
 * suspension. startCoroutineUndispatched applies the completion's thread context around that first
 * run and completes the continuation directly if the body returns without suspending. A throw is
 * delivered to it as a failure. runUndispatched does the same for a ScopeCoroutine: it turns the
 * body's outcome into the coroutine's state and returns that value or COROUTINE_SUSPENDED, or
 * throws the recorded cause. The file-level suppressions let the code reach members that would
 * otherwise be invisible.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_RECEIVER_TYPE")

package app.coroutine

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.unboxState

import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resumeWithException

fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
	val actualCompletion = probeCoroutineCreated(completion)
	val result = try {
		val context = completion.context
		// The thread context is applied only for the first run. The finally block restores it even
		// if the body throws.
		val oldValue = updateThreadContext(context, null)
		try {
			startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
		} finally {
			restoreThreadContext(context, oldValue)
		}
	} catch (e: Throwable) {
		actualCompletion.resumeWithException(e)
		return
	}
	// A body that suspended completes actualCompletion itself when it is resumed later, so only an
	// immediate return is delivered here.
	if (result !== COROUTINE_SUSPENDED) {
		@Suppress("UNCHECKED_CAST")
		actualCompletion.resumeWith(Result.success(result as T))
	}
}

fun <T, R> ScopeCoroutine<T>.runUndispatched(receiver: R, block: suspend R.() -> T): Any? {
	val result = try {
		block.startCoroutineUninterceptedOrReturn(receiver, this)
	} catch (e: Throwable) {
		// A thrown exception becomes the completion value, so it is recorded as the coroutine's
		// failed state and rethrown below.
		CompletedExceptionally(e)
	}
	if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
	val state = makeCompletingOnce(result)
	// Children are still running, so the coroutine stays suspended
	if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
	if (state is CompletedExceptionally) throw state.cause
	return state.unboxState()
}
