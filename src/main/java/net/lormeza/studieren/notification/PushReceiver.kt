/*
 * Receives UnifiedPush callbacks for the app. When a new endpoint URL arrives, it registers that
 * URL with the backend on a background coroutine, using an API client built from SecureStore. Each
 * incoming message is read as a JSON object with optional title and body and shown as a
 * notification. Payloads that do not parse are dropped silently. The unregistration and failure
 * callbacks do nothing.
 */
package net.lormeza.studieren.notification

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.lormeza.studieren.data.ApiClientFactory
import net.lormeza.studieren.data.PushRegisterRequest
import net.lormeza.studieren.data.SecureStore
import org.json.JSONObject
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.MessagingReceiver
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

class PushReceiver : MessagingReceiver() {

    /**
     * This scope belongs to the receiver instance and uses the IO dispatcher, so the network
     * registration runs off the callback thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onNewEndpoint(context: Context, endpoint: PushEndpoint, instance: String) {
        // The store is built from the context before launching, so the context is used only on the
        // calling thread.
        val store = SecureStore(context)
        scope.launch {
            // Any exception from building the client or sending the request is caught and
            // discarded, and nothing here retries.
            runCatching {
                val api = ApiClientFactory.create(store)
                api.registerPush(PushRegisterRequest(endpoint.url))
            }
        }
    }

    override fun onUnregistered(context: Context, instance: String) {}

    override fun onRegistrationFailed(context: Context, reason: FailedReason, instance: String) {}

    override fun onMessage(context: Context, message: PushMessage, instance: String) {
        // The bytes are decoded as UTF-8, and a payload that is not a JSON object returns without
        // posting anything.
        val json = runCatching { JSONObject(String(message.content)) }.getOrNull() ?: return
        // If a key is missing, optString supplies the fallback, so {"body":"Hi"} shows the title
        // "New message" with the text "Hi".
        val title = json.optString("title", "New message")
        val body = json.optString("body", "")

        val notification = NotificationCompat.Builder(context, "messages")
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setAutoCancel(true)
            .build()

        // The id is the current millisecond time truncated to Int, so successive messages usually
        // get distinct ids instead of replacing each other.
        context.getSystemService(NotificationManager::class.java)
            .notify(System.currentTimeMillis().toInt(), notification)
    }
}
