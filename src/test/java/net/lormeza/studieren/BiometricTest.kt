/*
 * Runs the biometric flows end to end against the AppFixture server, with BiometricSensorStandIn
 * answering each prompt and AndroidKeyStoreStandIn holding the keys. Each test either writes an
 * enrollment straight into SecureStore through BiometricCredentialStore, or lets the app offer one
 * after a password sign-in. It then checks the stored password by decrypting it again. Sign-in
 * state is read from SecureStore and from whether Home's web view exists. Prompts are answered
 * with succeed or fail, and the test waits on isPrompting where the prompt opens after other
 * asynchronous work.
 */
package net.lormeza.studieren

import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import net.lormeza.studieren.data.BiometricCredentialStore
import net.lormeza.studieren.stubs.AndroidKeyStoreStandIn
import net.lormeza.studieren.stubs.BiometricSensorStandIn
import net.lormeza.studieren.ui.WebAppJsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The shadow in the config routes the app's biometric prompts to BiometricSensorStandIn, so the
 * tests decide each prompt's outcome.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BiometricSensorStandIn::class])
class BiometricTest {
    @get:Rule val app = AppFixture()
    @get:Rule val compose = mainThreadComposeRule()

    /**
     * Writes an enrollment directly, as if an earlier start had stored it; the default password is
     * the one the fixture's server accepts.
     */
    private fun enroll(password: String = PASSWORD) {
        BiometricCredentialStore.encryptAndStore(app.store, BiometricCredentialStore.createEncryptCipher(), password)
    }

    /**
     * The !! fails the test when no enrollment exists, because createDecryptCipher then gives
     * null.
     */
    private fun storedPassword() =
        BiometricCredentialStore.decrypt(app.store, BiometricCredentialStore.createDecryptCipher(app.store)!!)

    @Test
    fun passwordSignInOffersEnrollmentThatStoresTheEncryptedPassword() {
        app.launch()
        app.signIn(compose)
        // The password sign-in alone stores nothing; the enrollment is written only once the
        // offered prompt succeeds.
        assertFalse(BiometricCredentialStore.hasEnrolledCredential(app.store))

        BiometricSensorStandIn.succeed()
        // The encrypted password is written after the prompt's callback, off the test's own call,
        // so the main looper is run until the IV appears.
        awaitMain { app.store.biometricIv != null }
        assertEquals(PASSWORD, storedPassword())
    }

    @Test
    fun biometricSignInUsesTheStoredPassword() {
        enroll()
        val scenario = app.launch()
        // With an enrollment, the start screen offers the biometric sign-in and prompts for it.
        compose.onNodeWithText("Sign in with biometrics…").assertExists()

        BiometricSensorStandIn.succeed()
        // Home's web view appears only after the decrypted password has been accepted by the
        // server.
        compose.waitUntil(5_000) { scenario.webView() != null }
        assertNotNull(app.store.sessionToken)
    }

    @Test
    fun passwordChangedSinceEnrollmentIsStoredAgainAtPasswordSignIn() {
        // The server accepts only PASSWORD, so the biometric sign-in below sends a password that
        // the server refuses.
        enroll("old password")
        app.launch()
        awaitMain { BiometricSensorStandIn.isPrompting }
        BiometricSensorStandIn.succeed()
        // The refused stored password brings back the password screen instead of Home.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Password").fetchSemanticsNodes().isNotEmpty() }
        app.signIn(compose)

        // A second prompt is offered after the password sign-in, and the new password replaces the
        // old one.
        awaitMain { BiometricSensorStandIn.isPrompting }
        BiometricSensorStandIn.succeed()
        awaitMain { app.store.biometricIv != null }
        assertEquals(PASSWORD, storedPassword())
    }

    @Test
    fun cancelFallsBackToPasswordAndInvalidatedKeyClearsEnrollment() {
        enroll()
        // Closing the first scenario lets the second launch start from a fresh activity.
        app.launch().use {
            BiometricSensorStandIn.fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
            compose.onNodeWithText("Password").assertExists()
            // A cancelled prompt keeps the enrollment for a later start.
            assertTrue(BiometricCredentialStore.hasEnrolledCredential(app.store))
        }

        AndroidKeyStoreStandIn.invalidateKeys()
        app.launch()
        compose.onNodeWithText("Password").assertExists()
        // Setting up the decrypt cipher with the invalidated key throws, and the app then drops
        // the enrollment and falls back to the password screen.
        assertFalse(BiometricCredentialStore.hasEnrolledCredential(app.store))
    }

    @Test
    fun securityDialogEnablesAfterConfirmingThePasswordAndDisables() {
        val scenario = app.launch()
        app.signIn(compose)
        // Cancels the enrollment prompt that the sign-in offers, so the dialog below starts with
        // no enrollment.
        BiometricSensorStandIn.fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
        val bridge = shadowOf(scenario.webView()).getJavascriptInterface("AndroidBridge") as WebAppJsBridge

        bridge.openSecuritySettings()
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Confirm").performClick()
        // A wrong password gets the server's 401, and the dialog stays open for another try.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("HTTP 401", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Password").performTextReplacement(PASSWORD)
        compose.onNodeWithText("Confirm").performClick()
        awaitMain { BiometricSensorStandIn.isPrompting }
        BiometricSensorStandIn.succeed()
        awaitMain { app.store.biometricIv != null }
        assertEquals(PASSWORD, storedPassword())
        // The dialog closes once the enrollment is stored.
        compose.onNodeWithText("Confirm").assertDoesNotExist()

        // With an enrollment present, the same dialog offers Disable instead.
        bridge.openSecuritySettings()
        compose.onNodeWithText("Disable").performClick()
        assertFalse(BiometricCredentialStore.hasEnrolledCredential(app.store))
    }
}
