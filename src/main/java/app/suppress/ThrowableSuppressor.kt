@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.suppress

import java.lang.reflect.Method
import kotlin.random.FallbackThreadLocalRandom
import kotlin.random.Random

open class ThrowableSuppressor {

    // Try to add suppressed exceptions if the current JDK allows it;
    // Do not fail otherwise
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // A null method makes this a no-op; errors thrown by invoke still propagate.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    // Random source used by default on this platform
    open fun newRandom(): Random {
        return FallbackThreadLocalRandom()
    }

    /**
     * Resolved once, on first use; runtimes without these Throwable methods leave the fields null.
     */
    private object SuppressedMethods {
        @JvmField
        val addSuppressedMethod: Method?

        @JvmField
        val getSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods
            // Only the overload taking a single Throwable matches.
            addSuppressedMethod = throwableMethods.firstOrNull {
                (it.name == "addSuppressed") && (it.parameterTypes.singleOrNull() == Throwable::class.java)
            }

            getSuppressedMethod = throwableMethods.firstOrNull {
                (it.name == "getSuppressed")
            }
        }
    }
}
