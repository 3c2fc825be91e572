// Stand-in for the tester API server, which is not part of this project: every path that the app's
// Api calls, answered from state held in memory and seeded from stubs/seed.json. Google's ID token
// check is not rebuilt: the token's email claim is read without a signature check.
package stubs

import com.garverix.tester.data.AppInfo
import com.garverix.tester.data.Assignment
import com.garverix.tester.data.AssignmentsResponse
import com.garverix.tester.data.AuthResponse
import com.garverix.tester.data.ChatMessage
import com.garverix.tester.data.DayReport
import com.garverix.tester.data.MediaRef
import com.garverix.tester.data.MeResponse
import com.garverix.tester.data.MessagesResponse
import com.garverix.tester.data.ReportsResponse
import com.garverix.tester.data.Tester
import com.garverix.tester.data.Today
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MultipartReader
import okio.buffer
import okio.source

class TesterApiServer(seed: File = File("stubs/seed.json")) {
    /** A tester's place in one app's test cycle; startedDaysAgo is null until the cycle starts. */
    @Serializable
    private class Slot(
        val id: String, val tester: String, val app: String, val totalDays: Int, val minUsageMinutes: Int = 10,
        val startedDaysAgo: Int? = null, val status: String = "running", val joined: Boolean = false,
    )

    @Serializable
    private class Seed(val testers: List<Tester>, val apps: List<AppInfo>, val slots: List<Slot>)

    private class Fail(val status: Int, message: String) : Exception(message)

    private val json = Json { ignoreUnknownKeys = true }
    private val data = json.decodeFromString<Seed>(seed.readText())
    private val testers = data.testers.associateBy { it.email.lowercase() }.toMutableMap()
    private val apps = data.apps.associateBy { it.id }
    private val slots = data.slots.associateBy { it.id }
    private val starts = slots.mapValues { (_, s) -> s.startedDaysAgo?.let { LocalDate.now().minusDays(it.toLong()) } }
    private val joined = data.slots.filter { it.joined }.map { it.id }.toMutableSet()
    private val tokens = mutableMapOf<String, String>()
    private val pushTokens = mutableMapOf<String, String>()
    private val reports = mutableMapOf<String, MutableMap<Int, DayReport>>()
    private val media = mutableMapOf<String, Pair<String, ByteArray>>()
    private val messages = mutableMapOf<String, MutableList<ChatMessage>>()
    private var seq = 0
    private lateinit var server: HttpServer

    val url get() = "http://${server.address.address.hostAddress}:${server.address.port}"
    val emails get() = testers.keys.toList()

    fun start(port: Int = 0): TesterApiServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (status, answer) = synchronized(this) {
            try { 200 to route(ex) } catch (e: Fail) { e.status to error(e.message) } catch (e: Exception) { 400 to error("Bad request: ${e.message}") }
        }
        ex.responseHeaders.add("Content-Type", answer.first)
        ex.sendResponseHeaders(status, answer.second.size.toLong())
        ex.responseBody.use { it.write(answer.second) }
    }

    private fun route(ex: HttpExchange): Pair<String, ByteArray> {
        val path = ex.requestURI.path.removePrefix("/api/tester/")
        val post = ex.requestMethod == "POST"
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when (path) {
            "auth/dev" -> return signIn(body(ex).str("email"), null)
            "auth/google" -> body(ex).let { return signIn(emailClaim(it.str("idToken")), it.str("deviceName")) }
            "auth/logout" -> { tokens.remove(token); return ok(JsonObject(emptyMap())) }
        }
        val email = tokens[token] ?: throw Fail(401, "Your session has ended. Please sign in again.")
        val parts = path.split("/")
        return when {
            path == "me" -> ok(MeResponse(testers.getValue(email)))
            path == "assignments" -> ok(AssignmentsResponse(slots.values.filter { it.tester == email }.map(::assignment)))
            path == "push-token" -> { pushTokens[email] = body(ex).str("token"); ok(JsonObject(emptyMap())) }
            path == "messages" -> {
                val list = messages.getOrPut(email) { mutableListOf() }
                if (post) {
                    val text = body(ex).str("body").trim()
                    if (text.isEmpty()) throw Fail(400, "A message can't be empty.")
                    list += ChatMessage("m${++seq}", "tester", text, Instant.now().toString())
                }
                ok(MessagesResponse(list))
            }
            parts.size == 2 && parts[0] == "media" -> media[parts[1]] ?: throw Fail(404, "No such file.")
            parts.size == 3 && parts[0] == "assignments" -> {
                val slot = slots[parts[1]]?.takeIf { it.tester == email } ?: throw Fail(404, "No such test.")
                when (parts[2]) {
                    "joined" -> { joined += slot.id; ok(JsonObject(emptyMap())) }
                    "reports" -> {
                        if (post) submit(slot, ex)
                        ok(ReportsResponse(reports[slot.id].orEmpty().values.sortedByDescending { it.dayNumber }))
                    }
                    else -> throw Fail(404, "Not found.")
                }
            }
            else -> throw Fail(404, "Not found.")
        }
    }

    private fun signIn(email: String, deviceName: String?): Pair<String, ByteArray> {
        val key = email.trim().lowercase()
        var tester = testers[key] ?: throw Fail(404, if (key.isEmpty()) "Enter your email." else "No tester is registered as $key.")
        if (deviceName != null) tester = tester.copy(deviceModel = deviceName).also { testers[key] = it }
        val token = UUID.randomUUID().toString()
        tokens[token] = key
        return ok(AuthResponse(token, tester))
    }

    /** The email claim of a JWT's payload; its signature is not checked. */
    private fun emailClaim(idToken: String): String = try {
        // Besides the signature, this stub never looks at the token's expiry, audience or issuer,
        // all of which a standard Google ID token check rejects on, so an expired token or one
        // issued for another app still signs in whoever its email claim names.
        json.parseToJsonElement(String(Base64.getUrlDecoder().decode(idToken.split(".")[1]))).jsonObject.str("email")
    } catch (e: Exception) {
        throw Fail(401, "Google sign-in could not be verified.")
    }

    /** Day number of the cycle today: null before it starts, never past its last day. */
    private fun day(slot: Slot): Int? =
        starts[slot.id]?.let { ChronoUnit.DAYS.between(it, LocalDate.now()).toInt() + 1 }?.takeIf { it >= 1 }?.coerceAtMost(slot.totalDays)

    private fun assignment(s: Slot): Assignment {
        val day = day(s)
        val done = reports[s.id].orEmpty()
        return Assignment(
            slotId = s.id,
            section = when { s.id !in joined -> "to_join"; s.status == "running" -> "testing"; else -> "done" },
            slotStatus = if (s.id in joined) "joined" else "invited",
            cycleStatus = s.status, day = day, totalDays = s.totalDays, minUsageMinutes = s.minUsageMinutes,
            app = apps.getValue(s.app), today = Today(day != null && day in done), daysReported = done.size,
        )
    }

    /** Today's report from a multipart form; a second one on the same day replaces the first. */
    private fun submit(slot: Slot, ex: HttpExchange) {
        val day = day(slot) ?: throw Fail(409, "Reports open when day 1 starts.")
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        val fields = mutableMapOf<String, String>()
        val files = mutableListOf<MediaRef>()
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                if (name == "media") {
                    val type = part.headers["Content-Type"] ?: "application/octet-stream"
                    val id = "f${++seq}"
                    media[id] = type to part.body.readByteArray()
                    files += MediaRef(id, type.substringBefore('/'), "/api/tester/media/$id")
                } else if (name != null) {
                    fields[name] = part.body.readUtf8()
                }
            }
        }
        val seconds = fields["usageSeconds"]?.toIntOrNull() ?: 0
        reports.getOrPut(slot.id) { mutableMapOf() }[day] =
            DayReport(day, seconds > 0, seconds, fields["reportType"], fields["note"], Instant.now().toString(), files)
    }

    private fun body(ex: HttpExchange) = json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()

    private inline fun <reified T> ok(value: T) = "application/json" to json.encodeToString(value).toByteArray()

    private fun error(message: String?) = "application/json" to json.encodeToString(mapOf("error" to message)).toByteArray()
}

/** Starts the stand-in on the given loopback port (8080 when none is given) until the process ends. */
fun main(args: Array<String>) {
    val server = TesterApiServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Tester API stand-in at ${server.url}")
    println("Testers: ${server.emails.joinToString()}")
}
