/*
 * Tests SavedStateRestarter.create over an owner whose lifecycle state the test sets by hand.
 * State that one owner's registry saves must come back through a new owner's restore. Restore is
 * expected to throw once the owner is CREATED, or STARTED after attach. The owner's
 * savedStateRegistry is read from the restarter, so the restarter must exist before anything uses
 * the registry.
 */
package savedstate.restarter

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedStateRestarterTest {
    /** A lifecycle whose state the test sets. */
    private class StateLifecycle : Lifecycle() {
        /**
         * The lifecycle starts at INITIALIZED, where restore is allowed. Observers are dropped, so
         * only the assigned state matters.
         */
        override var currentState = State.INITIALIZED
        override fun addObserver(observer: LifecycleObserver) {}
        override fun removeObserver(observer: LifecycleObserver) {}
    }

    private class Owner : SavedStateRegistryOwner {
        override val lifecycle = StateLifecycle()
        /**
         * Created during construction with this owner. The registry getter below delegates to it.
         */
        val restarter = SavedStateRestarter.create(this)
        override val savedStateRegistry: SavedStateRegistry get() = restarter.savedStateRegistry
    }

    @Test
    fun savedStateComesBackOnRestore() {
        val first = Owner()
        // Restoring from null starts the registry with no saved state before a provider is
        // registered.
        first.restarter.restore(null)
        first.savedStateRegistry.registerSavedStateProvider("cart") { Bundle().apply { putString("item", "tea") } }
        val saved = Bundle()
        // save asks each registered provider for its bundle and writes the bundles into saved.
        first.restarter.save(saved)

        val second = Owner()
        second.restarter.restore(saved)
        // consumeRestoredStateForKey hands back the "cart" bundle that the provider made, holding
        // "tea".
        assertEquals("tea", second.savedStateRegistry.consumeRestoredStateForKey("cart")!!.getString("item"))
    }

    @Test
    fun attachAndRestoreFollowTheOwnersState() {
        val created = Owner().apply { lifecycle.currentState = Lifecycle.State.CREATED }
        // An owner already CREATED is expected to refuse restore.
        assertThrows(IllegalStateException::class.java) { created.restarter.restore(null) }

        val started = Owner()
        started.restarter.attach()
        started.lifecycle.currentState = Lifecycle.State.STARTED
        // After attach and a move to STARTED, restore is expected to throw as well.
        assertThrows(IllegalStateException::class.java) { started.restarter.restore(null) }
    }
}
