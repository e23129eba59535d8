/*
 * Builds the API client: each request carries the SecureStore session token as a bearer header,
 * and requests go to the SecureStore base URL.
 */
package net.lormeza.studieren.data

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClientFactory {
    fun create(secureStore: SecureStore): StudieRenApi {
        val authInterceptor = Interceptor { chain ->
            val token = secureStore.sessionToken
            // The token is read on every request, so later logins and logouts apply without
            // rebuilding the client. With no token, the request is sent unchanged.
            val request = if (token != null) {
                chain.request().newBuilder().addHeader("Authorization", "Bearer $token").build()
            } else {
                chain.request()
            }
            chain.proceed(request)
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .build()

        // Retrofit needs a base URL that ends in a slash, so one is added; "host/api" becomes
        // "host/api/".
        val base = secureStore.baseUrl.let { value ->
            if (value.endsWith("/")) value else "$value/"
        }

        return Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(StudieRenApi::class.java)
    }
}
