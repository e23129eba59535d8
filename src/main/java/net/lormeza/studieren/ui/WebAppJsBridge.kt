package net.lormeza.studieren.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/** JS-callable bridge that opens the native security settings screen, invoked on the main thread. */
class WebAppJsBridge(private val onOpenSecuritySettings: () -> Unit) {
    @JavascriptInterface
    fun openSecuritySettings() {
        // JavaScript calls arrive on a WebView background thread. Posting moves the callback to
        // the main thread, where UI work is allowed.
        Handler(Looper.getMainLooper()).post { onOpenSecuritySettings() }
    }
}
