/*
 * Starts a new coroutine, or resumes a suspended one, through its interceptor in cancellable mode.
 * If starting or resuming throws, the exception is first given to a completion continuation as a
 * failure and then rethrown to the caller. startCoroutineCancellable creates a fresh coroutine for
 * a receiver, and resumeWithUnit resumes an existing continuation with Unit.
 */
package app.coroutine

import kotlinx.coroutines.internal.resumeCancellableWith

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

fun <R,  T> (suspend R.() -> T).startCoroutineCancellable(receiver: R, completion: Continuation<T>, onCancellation: ((cause: Throwable) -> Unit)? = null) {
	try {
		createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
	} catch (e: Throwable) {
		completion.resumeWithException(e)
	}
}

/**
 * The failure goes to fatalCompletion, not to the continuation being resumed.
 */
fun Continuation<Unit>.resumeWithUnit(fatalCompletion: Continuation<*>) {
	try {
		intercepted().resumeCancellableWith(Result.success(Unit))
	} catch (e: Throwable) {
		fatalCompletion.resumeWithException(e)
	}
}

// Hands the failure to the completion, then rethrows it to the caller
private fun Continuation<*>.resumeWithException(e: Throwable) {
	resumeWith(Result.failure(e))
	throw e
}
