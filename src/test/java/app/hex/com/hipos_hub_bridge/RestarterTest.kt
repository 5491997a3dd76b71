/*
 * Calls Restarter.onReceive directly with an arbitrary action. It expects the action to be
 * ignored, HubService to be started and the toast below to be shown. nextStartedService yields the
 * service intent that was recorded.
 */
package app.hex.com.hipos_hub_bridge

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RestarterTest {
    @Test
    fun anyBroadcastStartsTheHubServiceAgain() {
        val app = RuntimeEnvironment.getApplication()
        Restarter().onReceive(app, Intent("any.action"))
        assertEquals(HubService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("HiPOS-hub 已重启", ShadowToast.getTextOfLatestToast())
    }
}
