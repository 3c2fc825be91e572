/*
 * Wraps the tester backend's HTTP endpoints in suspend functions that return decoded model
 * objects. Each public method picks a path and an optional JSON or multipart body and passes them
 * to the private call helper. That helper runs on the IO dispatcher, prefixes the session's server
 * address, adds a bearer token when one exists, and returns the raw response text. The caller then
 * decodes that text with the shared Json instance. Non-success responses and network IOExceptions
 * both surface as ApiException, and code 0 marks an unreachable server.
 */
package com.garverix.tester.data

import android.content.ContentResolver
import android.os.Build
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Thin client for the tester API. Every request goes to the server configured in the
// session, carries the session token when there is one, and reports are submitted as
// multipart with the attached files.
class Api(private val session: Session, private val resolver: ContentResolver) {
    /**
     * Unknown keys are ignored, so extra fields in server responses do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The 120-second write timeout applies while streaming multipart report uploads. The 60-second
     * read timeout bounds each wait for response data.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json".toMediaType()

    suspend fun base(): String = session.server()

    /**
     * Returns the body as a string, or an empty string if the response has none, and leaves
     * decoding to each caller.
     */
    private suspend fun call(path: String, configure: Request.Builder.() -> Unit): String = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url("${base()}$path")
        session.token()?.let { builder.header("Authorization", "Bearer $it") }
        // The caller's block runs after the auth header is set, so it chooses the method and body
        // for the request.
        builder.configure()
        val request = builder.build()
        try {
            client.newCall(request).execute().use { res ->
                val body = res.body?.string().orEmpty()
                if (!res.isSuccessful) {
                    // Tries to read the server's error message. If the body is empty or not
                    // ApiError-shaped, the fallback becomes, for example, "Something went wrong
                    // (500)."
                    val msg = runCatching { json.decodeFromString<ApiError>(body).error }.getOrNull()
                    throw ApiException(msg ?: "Something went wrong (${res.code}).", res.code)
                }
                body
            }
        } catch (e: IOException) {
            // Connection failures and timeouts from the limits above end up here, reported with
            // code 0 instead of an HTTP status.
            throw ApiException("Can't reach the server. Check your internet connection.", 0)
        }
    }

    /**
     * Trim removes the stray space when either Build field is empty.
     */
    private fun device(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    // Exchange a Google ID token for a tester session.
    suspend fun signInWithGoogle(idToken: String): AuthResponse {
        val payload = buildJsonObject {
            put("idToken", idToken)
            put("deviceName", device())
        }.toString()
        return json.decodeFromString(call("/api/tester/auth/google") { post(payload.toRequestBody(jsonType)) })
    }

    // Email-only dev sign-in.
    suspend fun devSignIn(email: String): AuthResponse {
        val payload = buildJsonObject { put("email", email) }.toString()
        return json.decodeFromString(call("/api/tester/auth/dev") { post(payload.toRequestBody(jsonType)) })
    }

    /**
     * Failures come back as a failed Result rather than being thrown, and the response text is not
     * decoded.
     */
    suspend fun signOut() = runCatching { call("/api/tester/auth/logout") { post(ByteArray(0).toRequestBody(null)) } }

    suspend fun me(): Tester = json.decodeFromString<MeResponse>(call("/api/tester/me") { get() }).tester

    // The signed-in tester's assignments.
    suspend fun assignments(): List<Assignment> =
        json.decodeFromString<AssignmentsResponse>(call("/api/tester/assignments") { get() }).assignments

    /**
     * POST with an empty, untyped body; the response text is discarded.
     */
    suspend fun markJoined(slotId: String) {
        call("/api/tester/assignments/$slotId/joined") { post(ByteArray(0).toRequestBody(null)) }
    }

    suspend fun reports(slotId: String): List<DayReport> =
        json.decodeFromString<ReportsResponse>(call("/api/tester/assignments/$slotId/reports") { get() }).reports

    // Register this device's FCM token for push notifications.
    suspend fun registerPushToken(fcmToken: String) {
        val payload = buildJsonObject { put("token", fcmToken) }.toString()
        call("/api/tester/push-token") { post(payload.toRequestBody(jsonType)) }
    }

    // ---- Messages ----
    suspend fun messages(): List<ChatMessage> =
        json.decodeFromString<MessagesResponse>(call("/api/tester/messages") { get() }).messages

    /**
     * Returns the message list from the POST response, not just the sent message.
     */
    suspend fun sendMessage(body: String): List<ChatMessage> {
        val payload = buildJsonObject { put("body", body) }.toString()
        return json.decodeFromString<MessagesResponse>(call("/api/tester/messages") { post(payload.toRequestBody(jsonType)) }).messages
    }

    // Submit a report with its attached files as multipart form data; each file is
    // sent through a UriBody reading from its content Uri.
    suspend fun submitReport(
        slotId: String,
        usageSeconds: Int,
        type: String,
        note: String,
        files: List<Attachment>,
    ): List<DayReport> {
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("usageSeconds", usageSeconds.toString())
            .addFormDataPart("reportType", type)
            .addFormDataPart("note", note)
        // All files share the field name "media" with filenames file0, file1 and so on. A
        // malformed mime string makes toMediaType throw before any request is sent.
        files.forEachIndexed { idx, f ->
            multipart.addFormDataPart("media", "file$idx", UriBody(resolver, f.uri, f.mime.toMediaType(), f.size))
        }
        return json.decodeFromString<ReportsResponse>(
            call("/api/tester/assignments/$slotId/reports") { post(multipart.build()) },
        ).reports
    }
}
