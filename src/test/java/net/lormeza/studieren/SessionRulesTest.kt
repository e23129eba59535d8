/*
 * Checks AuthRepository's rule for an unexpired session at its edges, and checks that
 * ApiClientFactory's client sends the session only once there is one.
 */
package net.lormeza.studieren

import kotlinx.coroutines.runBlocking
import net.lormeza.studieren.data.ApiClientFactory
import net.lormeza.studieren.data.AuthRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    @get:Rule val app = AppFixture()

    @Test
    fun unexpiredSessionNeedsANonBlankTokenAndALaterExpiry() {
        val auth = AuthRepository(app.store)
        // An expiry alone, with no token, is not a session.
        app.store.sessionExpiresAtEpochSeconds = 200
        assertFalse(auth.hasUnexpiredSession(100))
        app.store.sessionToken = " "
        // A blank token fails as well.
        assertFalse(auth.hasUnexpiredSession(100))
        app.store.sessionToken = "token"
        assertTrue(auth.hasUnexpiredSession(199))
        // An expiry of 200 is still valid at 199 but not at 200: the expiry must be later than the
        // given time.
        assertFalse(auth.hasUnexpiredSession(200))
    }

    @Test
    fun requestsCarryTheBearerTokenOnlyWithASession() = runBlocking {
        // A base URL without its trailing "/" still works.
        app.store.baseUrl = app.server.baseUrl.removeSuffix("/")
        val api = ApiClientFactory.create(app.store)
        // Without a session, the server answers 401, which Retrofit raises as HttpException.
        assertEquals(401, (runCatching { api.getCurrentNext() }.exceptionOrNull() as HttpException).code())

        AuthRepository(app.store).login(PASSWORD)
        // The client built before login now succeeds, so it reads the token from the store on each
        // request; the empty timetable gives show_notification false.
        assertEquals(false, api.getCurrentNext().show_notification)
    }
}
