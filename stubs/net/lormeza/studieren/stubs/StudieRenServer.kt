package net.lormeza.studieren.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import net.lormeza.studieren.data.CurrentNextResponse
import net.lormeza.studieren.data.LessonDto

/**
 * Stand-in for the StudieRen server, which can't be had here: an HTTP server in this process on a
 * free loopback port. It does the real work for what the app calls: the web app page, password
 * sign-in with issued session tokens, push endpoint registration and the current and next lesson
 * of [timetable] (start and end as "HH:mm") at the time [now] gives.
 */
class StudieRenServer(
    private val password: String,
    var timetable: List<LessonDto> = emptyList(),
    private val now: () -> LocalTime = { LocalTime.now() },
) : AutoCloseable {
    private val gson = Gson()
    private val sessions = ConcurrentHashMap<String, Long>()
    val pushEndpoints: MutableList<String> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val baseUrl = "http://${server.address.hostString}:${server.address.port}/"

    private fun handle(exchange: HttpExchange) {
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        when {
            route == "GET /" -> send(exchange, 200, PAGE, "text/html")
            route == "POST /api/login" -> {
                val body = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
                if (body?.get("password")?.asString != password) {
                    send(exchange, 401, """{"error":"Wrong password."}""")
                    return
                }
                val token = UUID.randomUUID().toString()
                val expiresAt = Instant.now().epochSecond + SESSION_SECONDS
                sessions[token] = expiresAt
                send(exchange, 200, gson.toJson(mapOf("token" to token, "expires_at" to expiresAt)))
            }
            !authorized(exchange) -> send(exchange, 401, """{"error":"Not signed in."}""")
            route == "POST /api/push/register" -> {
                val body = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
                pushEndpoints += body.get("endpoint_url").asString
                send(exchange, 200, "{}")
            }
            route == "GET /api/current-next" -> send(exchange, 200, gson.toJson(currentNext()))
            else -> send(exchange, 404, """{"error":"Not found."}""")
        }
    }

    /** Only a token this server issued, before its expiry. */
    private fun authorized(exchange: HttpExchange): Boolean {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return false
        val expiresAt = sessions[token] ?: return false
        return Instant.now().epochSecond < expiresAt
    }

    private fun currentNext(): CurrentNextResponse {
        val time = now()
        val lessons = timetable.sortedBy { LocalTime.parse(it.start) }
        val current = lessons.firstOrNull { time >= LocalTime.parse(it.start) && time < LocalTime.parse(it.end) }
        val next = lessons.firstOrNull { LocalTime.parse(it.start) > time }
        return CurrentNextResponse(current, next, lessons.isNotEmpty(), lessons.isNotEmpty())
    }

    private fun send(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    private companion object {
        const val SESSION_SECONDS = 3600L
        const val PAGE = """<!DOCTYPE html>
<html><body>
<h1>StudieRen</h1>
<a href="https://example.org/">Elsewhere</a>
<button onclick="window.AndroidBridge.openSecuritySettings()">Security</button>
</body></html>"""
    }
}
