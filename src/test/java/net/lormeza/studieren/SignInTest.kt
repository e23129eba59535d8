/*
 * Drives the password screen through the UI. The right password saves a session that expires in
 * the future, unlocks the app and loads the server's base URL in the web view. A wrong password
 * shows the server's 401 and changes nothing.
 */
package net.lormeza.studieren

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import net.lormeza.studieren.data.AppLockState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val app = AppFixture()
    @get:Rule val compose = mainThreadComposeRule()

    @Test
    fun rightPasswordSavesSessionUnlocksAndShowsHome() {
        val scenario = app.launch()
        app.signIn(compose)

        assertTrue(app.store.sessionToken!!.isNotBlank())
        // The expiry is in epoch seconds, so the current time is divided down from milliseconds.
        assertTrue(app.store.sessionExpiresAtEpochSeconds > System.currentTimeMillis() / 1000)
        assertFalse(AppLockState.isLocked.value)
        // The web view loads the base URL itself, with no path added.
        assertEquals(app.server.baseUrl, shadowOf(scenario.webView()).lastLoadedUrl)
    }

    @Test
    fun wrongPasswordShowsErrorAndStays() {
        app.launch()
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Sign in").performClick()
        // The error text contains "HTTP 401", so it is matched as a substring.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("HTTP 401", substring = true).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Sign in").assertExists()
        // No session is saved, and the app stays locked.
        assertNull(app.store.sessionToken)
        assertTrue(AppLockState.isLocked.value)
    }
}
