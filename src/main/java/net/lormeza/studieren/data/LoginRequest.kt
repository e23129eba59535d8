/*
 * Request body for the login call; it carries only the password.
 */
package net.lormeza.studieren.data

data class LoginRequest(val password: String)
