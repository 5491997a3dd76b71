/*
 * Checks that ThrowableSuppressor and SuppressionCompat both attach the closing exception to the
 * cause's suppressed list exactly once. It also checks that newRandom gives a generator whose
 * nextInt(3) stays within 0 to 2.
 */
package app.suppress

import hub.compat.SuppressionCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SuppressorTest {
    @Test
    fun suppressorsAddTheExceptionToTheCause() {
        for (suppressor in listOf(ThrowableSuppressor(), SuppressionCompat())) {
            val cause = IllegalStateException("write failed")
            val closing = RuntimeException("close failed")
            suppressor.addSuppressed(cause, closing)
            assertArrayEquals(arrayOf<Throwable>(closing), cause.suppressed)
        }
        assertTrue(ThrowableSuppressor().newRandom().nextInt(3) in 0 until 3)
    }
}
