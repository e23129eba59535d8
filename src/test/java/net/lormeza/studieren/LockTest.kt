/*
 * Starts the app with a session saved by an earlier login and the lock set, so Home is built under
 * the lock screen. It checks that a biometric unlock removes the lock and resumes the web view,
 * and that stopping the activity locks it again and pauses the web view. Without a usable
 * biometric, only sign out is offered.
 */
package net.lormeza.studieren

import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.lormeza.studieren.data.AppLockState
import net.lormeza.studieren.data.AuthRepository
import net.lormeza.studieren.stubs.BiometricSensorStandIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BiometricSensorStandIn::class])
class LockTest {
    @get:Rule val app = AppFixture()
    @get:Rule val compose = mainThreadComposeRule()

    /** A session saved by an earlier start; this process starts locked. */
    @Before
    fun earlierSession() {
        runBlocking { AuthRepository(app.store).login(PASSWORD) }
        // Lock is set after the login, so the app starts locked whatever the login did to that
        // state.
        AppLockState.lock()
    }

    @Test
    fun earlierSessionShowsHomeUnderLockUnlockAndLockAgainOnStop() {
        val scenario = app.launch()
        compose.onNodeWithText("StudieRen is locked").assertExists()
        // Home's web view already exists while the lock screen covers it.
        val webView = scenario.webView()!!

        compose.onNodeWithText("Unlock").performClick()
        BiometricSensorStandIn.succeed()
        compose.waitForIdle()
        compose.onNodeWithText("StudieRen is locked").assertDoesNotExist()
        assertTrue(shadowOf(webView).wasOnResumeCalled())

        // Moving to CREATED stops the activity, and the stop is what locks the app again.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(AppLockState.isLocked.value)
        assertTrue(shadowOf(webView).wasOnPauseCalled())
    }

    @Test
    fun withNoDeviceCredentialOnlySignOutIsOfferedAndSignsOut() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // BiometricManager then reports that it cannot authenticate, so no unlock can be offered.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        app.launch()
        compose.onNodeWithText("Unlock").assertDoesNotExist()

        compose.onNodeWithText("Sign out").performClick()
        compose.onNodeWithText("Sign in").assertExists()
        // Signing out clears the saved token, the app stays locked, and no prompt is opened.
        assertNull(app.store.sessionToken)
        assertTrue(AppLockState.isLocked.value)
        assertFalse(BiometricSensorStandIn.isPrompting)
    }
}
