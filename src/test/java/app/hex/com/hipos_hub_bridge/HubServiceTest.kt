/*
 * Starts HubService through Robolectric, which runs its onCreate. It then checks that the service
 * went to the foreground with notification id 2 on channel "example.permanence", and that this
 * channel exists in NotificationManager with the name "Background Service".
 */
package app.hex.com.hipos_hub_bridge

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HubServiceTest {
    @Test
    fun createdServicePostsItsForegroundNotification() {
        val service = Robolectric.setupService(HubService::class.java)
        val shadow = shadowOf(service)
        assertEquals(2, shadow.lastForegroundNotificationId)
        assertEquals("example.permanence", shadow.lastForegroundNotification.channelId)
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        assertEquals("Background Service", manager.getNotificationChannel("example.permanence").name)
    }
}
