package net.lormeza.studieren.data

import android.content.Context
import android.util.Base64

/**
 * The app's private preferences: the session, the server address, the biometric enrollment and the
 * one-time battery optimization flag. Each property reads and writes its key directly.
 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("studieren_secure_store", Context.MODE_PRIVATE)

    var sessionToken: String?
        get() = prefs.getString(KEY_SESSION_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_SESSION_TOKEN, value).apply()

    /** Epoch seconds; 0 when no session was saved. */
    var sessionExpiresAtEpochSeconds: Long
        get() = prefs.getLong(KEY_SESSION_EXPIRES_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_SESSION_EXPIRES_AT, value).apply()

    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL
        set(value) = prefs.edit().putString(KEY_BASE_URL, value).apply()

    /** Base64, as BiometricCredentialStore writes it. */
    var biometricCiphertext: String?
        get() = prefs.getString(KEY_BIOMETRIC_CIPHERTEXT, null)
        set(value) = prefs.edit().putString(KEY_BIOMETRIC_CIPHERTEXT, value).apply()

    /** Raw bytes, kept as Base64 because preferences hold no byte arrays. */
    var biometricIv: ByteArray?
        get() = prefs.getString(KEY_BIOMETRIC_IV, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
        set(value) = prefs.edit()
            .putString(KEY_BIOMETRIC_IV, value?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
            .apply()

    var batteryOptimizationPromptShown: Boolean
        get() = prefs.getBoolean(KEY_BATTERY_PROMPT_SHOWN, false)
        set(value) = prefs.edit().putBoolean(KEY_BATTERY_PROMPT_SHOWN, value).apply()

    /** Token and expiry only. The biometric enrollment stays, so a later start can use it. */
    fun clearSession() {
        prefs.edit().remove(KEY_SESSION_TOKEN).remove(KEY_SESSION_EXPIRES_AT).apply()
    }

    private companion object {
        const val DEFAULT_BASE_URL = "https://studieren.lormeza.net/"
        const val KEY_SESSION_TOKEN = "session_token"
        const val KEY_SESSION_EXPIRES_AT = "session_expires_at"
        const val KEY_BASE_URL = "base_url"
        const val KEY_BIOMETRIC_CIPHERTEXT = "biometric_ciphertext"
        const val KEY_BIOMETRIC_IV = "biometric_iv"
        const val KEY_BATTERY_PROMPT_SHOWN = "battery_optimization_prompt_shown"
    }
}
