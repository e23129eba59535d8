package net.lormeza.studieren

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import net.lormeza.studieren.data.AppLockState
import net.lormeza.studieren.data.LessonDto
import net.lormeza.studieren.data.SecureStore
import net.lormeza.studieren.stubs.AndroidKeyStoreStandIn
import net.lormeza.studieren.stubs.BiometricSensorStandIn
import net.lormeza.studieren.stubs.StudieRenServer
import net.lormeza.studieren.ui.MainActivity
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

const val PASSWORD = "correct horse"

/**
 * Each test's server stand-in (the app points at it through SecureStore.baseUrl), the device
 * stand-ins, and the app state of a fresh process: locked, with no saved session.
 */
class AppFixture(timetable: List<LessonDto> = emptyList(), now: () -> LocalTime = { LocalTime.now() }) : ExternalResource() {
    val server = StudieRenServer(PASSWORD, timetable, now)
    val store = SecureStore(ApplicationProvider.getApplicationContext())
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    override fun before() {
        store.baseUrl = server.baseUrl
        AppLockState.lock()
        AndroidKeyStoreStandIn.install()
        BiometricSensorStandIn.reset()
    }

    /** Closing each activity also closes its windows, which would keep the next test's compose rule busy. */
    override fun after() {
        scenarios.forEach { it.close() }
        server.close()
        AndroidKeyStoreStandIn.remove()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** Signs in on the password screen, as a person would, and waits for Home. */
    fun signIn(compose: ComposeTestRule) {
        compose.onNodeWithText("Password").performTextInput(PASSWORD)
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Password").fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
    }
}

/**
 * Runs the main looper, a frame at a time, until [condition] holds: for work that the app hands to
 * other threads, and for callbacks that the compose rule doesn't wait for.
 */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}

/**
 * The test rule's own effect dispatcher would resume the app's coroutines on OkHttp's threads;
 * the main looper's dispatcher resumes them on the main thread, as the device does.
 */
@OptIn(ExperimentalTestApi::class)
fun mainThreadComposeRule() = createEmptyComposeRule(Dispatchers.Main)

fun ActivityScenario<MainActivity>.webView(): WebView? {
    var found: WebView? = null
    onActivity { found = findWebView(it.window.decorView) }
    return found
}

private fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}
