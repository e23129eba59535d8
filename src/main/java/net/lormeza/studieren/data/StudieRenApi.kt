package net.lormeza.studieren.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Paths are relative, so they resolve under the base URL that ApiClientFactory gives Retrofit.
 */
interface StudieRenApi {
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("api/push/register")
    suspend fun registerPush(@Body request: PushRegisterRequest)

    @GET("api/current-next")
    suspend fun getCurrentNext(): CurrentNextResponse
}
