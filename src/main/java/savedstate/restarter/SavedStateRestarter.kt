@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package savedstate.restarter

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Connects a saved state registry to its owner's lifecycle and restores and saves its state:
 *
 * ```
 *
 * // Should be called in owner's initial state
 * val restarter = SavedStateRestarter.create(owner)
 * override fun onCreate(savedInstanceState: Bundle?) {
 *      super.onCreate(savedInstanceState)
 *      restarter.restore(savedInstanceState)
 * }
 * override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
 *      super.onSaveInstanceState(outState, outPersistentState)
 *      restarter.save(outState)
 * }
 *
 * ```
 */
class SavedStateRestarter private constructor(
    private val owner: SavedStateRegistryOwner,
) {
    val savedStateRegistry: SavedStateRegistry = SavedStateRegistry()

    private var attached: Boolean = false

    fun attach() {
        val lifecycle = owner.lifecycle
        // Throws IllegalStateException unless the owner is still INITIALIZED, so attaching,
        // directly or through the first restore, must happen before the lifecycle moves on.
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) { "Restarter must be created only during owner's initialization stage" }
        lifecycle.addObserver(Recreator(owner))
        savedStateRegistry.performAttach(lifecycle)
        // Marks attachment as done, so restore() attaches at most once per instance.
        attached = true
    }

    fun restore(bundle: Bundle?) {
        // The first restore attaches lazily, so it is also subject to the INITIALIZED check.
        if (!attached) {
            attach()
        }
        val lifecycle: Lifecycle = owner.lifecycle
        // Allowed only while INITIALIZED or CREATED; at STARTED or later this throws.
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { "performRestore cannot be called when owner is " + lifecycle.currentState }
        savedStateRegistry.performRestore(bundle)
    }

    fun save(outBundle: Bundle) = savedStateRegistry.performSave(outBundle)

    companion object {
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateRestarter {
            return SavedStateRestarter(owner)
        }
    }
}
