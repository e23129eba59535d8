/*
 * Keeps the SecureStore session and AppLockState in step: login stores the token and expiry and
 * then unlocks, and logout clears the session and locks.
 */
package net.lormeza.studieren.data

class AuthRepository(private val secureStore: SecureStore) {
    fun hasUnexpiredSession(nowEpochSeconds: Long = System.currentTimeMillis() / 1000L): Boolean {
        val token = secureStore.sessionToken
        // Expiry is exclusive: at exactly the stored second, the session already counts as
        // expired.
        return !token.isNullOrBlank() && nowEpochSeconds < secureStore.sessionExpiresAtEpochSeconds
    }

    /**
     * Any exception becomes a failed Result. Unlock runs last, so the app stays locked on failure.
     */
    suspend fun login(password: String): Result<Unit> = runCatching {
        val api = ApiClientFactory.create(secureStore)
        val resp = api.login(LoginRequest(password))
        secureStore.sessionToken = resp.token
        secureStore.sessionExpiresAtEpochSeconds = resp.expires_at
        AppLockState.unlock()
    }

    fun logout() {
        secureStore.clearSession()
        AppLockState.lock()
    }
}
