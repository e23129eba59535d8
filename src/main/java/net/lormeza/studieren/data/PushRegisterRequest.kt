/*
 * Request body whose snake_case field name Gson serializes as it stands.
 */
package net.lormeza.studieren.data

data class PushRegisterRequest(val endpoint_url: String)
