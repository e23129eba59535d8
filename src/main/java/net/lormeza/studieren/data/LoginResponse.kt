package net.lormeza.studieren.data

/**
 * expires_at is in epoch seconds and stays snake_case to match the JSON key Gson reads.
 */
data class LoginResponse(val token: String, val expires_at: Long)
