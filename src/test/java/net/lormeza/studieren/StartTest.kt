/*
 * Launches MainActivity through its own compose rule, without AppFixture, so the default base URL
 * is kept, and checks the first screen.
 */
package net.lormeza.studieren

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import net.lormeza.studieren.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsSignInScreen() {
        compose.onNodeWithText("StudieRen").assertExists()
        compose.onNodeWithText("Password").assertExists()
        // Sign in is disabled before any password is typed.
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
    }
}
