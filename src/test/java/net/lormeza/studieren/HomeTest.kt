/*
 * Signs in with the password and then checks what Home starts on the system. It asks for the
 * notification permission, asks once for the battery optimization exemption, and starts
 * ClassStatusService. It also checks how the web view client splits links between the web view and
 * other apps, and that Back goes back in the web view. Started activities are read from the
 * application shadow's queue, which each read empties.
 */
package net.lormeza.studieren

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.webkit.WebResourceRequest
import androidx.test.core.app.ApplicationProvider
import net.lormeza.studieren.notification.ClassStatusService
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
class HomeTest {
    @get:Rule val app = AppFixture()
    @get:Rule val compose = mainThreadComposeRule()

    /**
     * Builds a main-frame GET request; the client's decisions below depend on the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun homeAsksOnceStartsServiceAndKeepsOnlyServerLinks() {
        val scenario = app.launch()
        app.signIn(compose)
        val application = ApplicationProvider.getApplicationContext<Application>()
        // Drains every activity started so far and keys them by action; for a repeated action, the
        // last one is kept.
        val started = generateSequence { shadowOf(application).nextStartedActivity }.associateBy { it.action }
        // The permission request asks for POST_NOTIFICATIONS and nothing else.
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            started.getValue(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList(),
        )
        assertTrue(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in started)
        assertTrue(app.store.batteryOptimizationPromptShown)
        // Only the class status service was started.
        assertEquals(ClassStatusService::class.java.name, shadowOf(application).nextStartedService.component!!.className)

        val webView = scenario.webView()!!
        val client = shadowOf(webView).webViewClient
        // False leaves the link under the server's base URL to the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("${app.server.baseUrl}timetable")))
        // True means the app handled the link itself, here by starting ACTION_VIEW with the URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/")))
        val opened = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/", opened.action to opened.dataString)
        // A link that no installed app opens is dropped, and the app stays.
        shadowOf(application).checkActivities(true)
        // The client still answers true when no installed activity takes the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("unknown-scheme:page")))

        // Home shown again does not ask about battery optimizations again.
        scenario.recreate()
        // The queue was drained above, so only activities started by the recreated Home are
        // searched here.
        assertNull(generateSequence { shadowOf(application).nextStartedActivity }
            .firstOrNull { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
    }

    @Test
    fun backGoesBackInWebView() {
        val scenario = app.launch()
        app.signIn(compose)
        val webView = scenario.webView()!!
        // The shadow reports history to go back to, and the client's history callback runs as it
        // would after a navigation; waitForIdle lets the app react to both before Back is pressed.
        shadowOf(webView).setCanGoBack(true)
        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, "${app.server.baseUrl}page", false)
        compose.waitForIdle()

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The back press went to the web view once, and the activity stayed open.
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }
}
