/*
 * Routes suppressed-exception recording to Throwable.addSuppressed when the platform level allows
 * it, and otherwise to the inherited ThrowableSuppressor behaviour, reading the Android SDK level
 * by reflection.
 */
package hub.compat

import app.suppress.ThrowableSuppressor

class SuppressionCompat : ThrowableSuppressor() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Throwable.addSuppressed is available from API 19 (KitKat)
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    private fun isSdkAtLeast(sdk: Int): Boolean {
        val version = BuildVersion.sdkInt
        // A null level, meaning no readable positive Build.VERSION.SDK_INT, as off Android, counts
        // as new enough.
        return version == null || version >= sdk
    }

    private object BuildVersion {
        val sdkInt: Int? = try {
            (Class.forName("android.os.Build\$VERSION")
                .getField("SDK_INT")
                .get(null) as? Int)
                ?.takeIf { it > 0 }
        } catch (e: Throwable) {
            null
        }
    }
}
