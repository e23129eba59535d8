/*
 * Runs ClassStatusService against the fixture server, whose clock is the test's time variable. It
 * checks the notification text during a lesson and between lessons, and checks that the
 * notification is removed when there are no lessons. Each service's first poll runs on another
 * thread, so the test runs the main looper until the expected notification appears.
 */
package net.lormeza.studieren

import android.app.Notification
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import net.lormeza.studieren.data.AuthRepository
import net.lormeza.studieren.data.LessonDto
import net.lormeza.studieren.notification.ClassStatusService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClassStatusTest {
    /**
     * The server reads this through the lambda on each request, so assigning it moves the server's
     * clock for the next service.
     */
    private var time = LocalTime.of(9, 30)

    @get:Rule val app = AppFixture(
        listOf(
            LessonDto("11:00", "12:00", "Physics", "Lab 2", null, null, null),
            LessonDto("09:00", "10:00", "Math", "204", "Ms Berg", "Page 12", "Bring a calculator"),
        ),
        { time },
    )

    /**
     * The service is created and started once; its poll starts at once on the IO dispatcher.
     */
    private fun startService() = Robolectric.buildService(ClassStatusService::class.java).create().startCommand(0, 1).get()

    /**
     * Gives null until the service's first startForeground, and otherwise "title: text".
     */
    private fun shown(service: ClassStatusService) = shadowOf(service).lastForegroundNotification?.extras?.let {
        "${it.getString(Notification.EXTRA_TITLE)}: ${it.getString(Notification.EXTRA_TEXT)}"
    }

    @Test
    fun notificationShowsCurrentElseNextLessonAndGoesWhenServerSaysSo() {
        // Login first, so the service's requests carry a session.
        runBlocking { AuthRepository(app.store).login(PASSWORD) }
        val duringMath = startService()
        awaitMain { shown(duringMath)!!.startsWith("Now") }
        // The parts of the current lesson come in the order room, end, teacher, lektie, note,
        // joined by " · ".
        assertEquals("Now: Math: Room 204 · until 10:00 · Ms Berg · Lektie: Page 12 · Bring a calculator", shown(duringMath))
        // Cancels this service's polling scope before the next service starts.
        duringMath.onDestroy()

        time = LocalTime.of(10, 30)
        val betweenLessons = startService()
        awaitMain { shown(betweenLessons)!!.startsWith("Next") }
        // Physics has no teacher, lektie or note, but the next-lesson text only ever shows the
        // start and the room.
        assertEquals("Next: Physics: at 11:00 · Room Lab 2", shown(betweenLessons))
        betweenLessons.onDestroy()

        app.server.timetable = emptyList()
        val noClasses = startService()
        // With no lessons, the service calls stopForeground with STOP_FOREGROUND_REMOVE, which the
        // shadow records as notificationShouldRemoved.
        awaitMain { shadowOf(noClasses).isForegroundStopped }
        assertEquals(true, shadowOf(noClasses).notificationShouldRemoved)
        noClasses.onDestroy()
    }
}
