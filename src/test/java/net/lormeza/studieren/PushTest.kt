/*
 * Calls PushReceiver's callbacks directly with the connector's data types. A new endpoint is sent
 * to the fixture server under the saved session. Message payloads that parse as JSON become
 * notifications on the "messages" channel, with "New message" as the title when the JSON has none.
 * Payloads that are not JSON post nothing.
 */
package net.lormeza.studieren

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.lormeza.studieren.data.AuthRepository
import net.lormeza.studieren.notification.PushReceiver
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/** The distributor app is not here: the tests call the receiver's callbacks as the connector does. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val app = AppFixture()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun newEndpointIsRegisteredUnderTheSession() {
        // Login first, so the registration carries a session.
        runBlocking { AuthRepository(app.store).login(PASSWORD) }
        PushReceiver().onNewEndpoint(context, PushEndpoint("https://push.example/up/1", null, false), "default")
        // Registration finishes off the test thread; the list comparison also shows the endpoint
        // was registered once.
        awaitMain { app.server.pushEndpoints == listOf("https://push.example/up/1") }
    }

    @Test
    fun jsonMessagesBecomeNotificationsOnMessagesAndOtherPayloadsAreDropped() {
        app.launch()
        val receiver = PushReceiver()
        for (payload in listOf("""{"title":"Room change","body":"Math is in 204"}""", "not json", """{"body":"Hi"}""")) {
            receiver.onMessage(context, PushMessage(payload.toByteArray(), true), "default")
            // Each message's id is the clock's millisecond.
            Thread.sleep(2)
        }

        val manager = context.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager).allNotifications
        // Two notifications for three payloads: the one that is not JSON was dropped. The channel
        // is looked up through the manager, so it must exist.
        assertEquals(listOf("messages", "messages"), posted.map { manager.getNotificationChannel(it.channelId).id })
        // Compared as a set, so the order of the posted list does not matter.
        assertEquals(
            setOf("Room change" to "Math is in 204", "New message" to "Hi"),
            posted.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }.toSet(),
        )
    }
}
