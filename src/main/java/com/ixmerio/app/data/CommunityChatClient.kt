/*
 * Talks over HTTP to a chat backend for one fixed room, spxtr, to read message pages, post, join
 * and delete the caller's own messages. Each public operation gets a bearer token for the user
 * through tokenFor, builds a request against the validated base URL and passes it to execute.
 * execute turns OkHttp's asynchronous callback into a suspending call and returns one JSON object
 * read from a size-bounded body. Each caller then checks the envelope (schemaVersion 1, roomId
 * spxtr) and its own fields, and any deviation becomes an INVALID_RESPONSE CommunityChatException.
 * HTTP error statuses are mapped to typed failures by serverError, and cancelling the coroutine
 * cancels the HTTP call in flight.
 */
package com.ixmerio.app.data

import com.ixmerio.app.wallet.parseSingleJsonObject
import com.ixmerio.app.wallet.validatedBearerToken
import com.ixmerio.app.wallet.validatedTransferBackend
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The base URL and allowLoopbackHttp go through validatedTransferBackend. The supplied
 * OkHttpClient is not used directly: a client with its own settings is derived from it.
 */
class CommunityChatClient(
    baseUrl: String,
    private val accessToken: CommunityChatAccessTokenProvider,
    http: OkHttpClient = OkHttpClient(),
    allowLoopbackHttp: Boolean = false
) : CommunityChatBackend {
    private val base = validatedTransferBackend(baseUrl, allowLoopbackHttp)
    /**
     * Redirects are not followed, so a 3xx reaches onResponse and falls outside acceptedStatus.
     * Connection failures are not retried and no HTTP cache is used, and callTimeout caps the
     * whole exchange at 16 seconds.
     */
    private val client =
        http
            .newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(16, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cache(null)
            .build()

    override suspend fun history(userId: String, after: String?): CommunityChatPage {
        // The incoming cursor is checked before any token or network work. A malformed cursor is
        // reported as INVALID_RESPONSE and never sent.
        if (after != null && !NUMERIC_CURSOR.matches(after)) throw invalidResponse()
        // after is added as a query parameter only when it is present, and null asks for the first
        // page.
        val url =
            "$base/v1/community-chat/spxtr/messages"
                .toHttpUrl()
                .newBuilder()
                .apply { after?.let { addQueryParameter("after", it) } }
                .build()
        val request =
            Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .header("Authorization", "Bearer ${tokenFor(userId)}")
                .build()
        val body = execute(request)
        return try {
            body.requireEnvelope()
            val arrayBody = body.optJSONArray("messages") ?: throw invalidResponse()
            // canPost must be a JSON boolean, so a string such as "true" is rejected.
            val canPost = body.opt("canPost") as? Boolean ?: throw invalidResponse()
            // deletionVersion is optional and defaults to 0. When present it must be a
            // non-negative whole number; org.json yields Int or Long depending on size, so both
            // are accepted, while a Double such as 3.0 is rejected.
            val deletionVersion =
                body.opt("deletionVersion")?.let {
                    val value =
                        when (it) {
                            is Int -> it.toLong()
                            is Long -> it
                            else -> throw invalidResponse()
                        }
                    if (value < 0) throw invalidResponse()
                    value
                } ?: 0L
            // A page with more than 50 messages is rejected.
            if (arrayBody.length() > 50) throw invalidResponse()
            val messages =
                (0 until arrayBody.length()).map { index ->
                    arrayBody.optJSONObject(index)?.parseMessage() ?: throw invalidResponse()
                }
            // Message ids must be strictly increasing within a page.
            val ascending = messages.zipWithNext().all { (first, second) -> first.id.toLong() < second.id.toLong() }
            val nextCursor = body.optString("nextCursor")
            // The cursor may never move backwards, must equal the last message id, and stays
            // unchanged on an empty page after a cursor. Example: after=100 with messages 101 and
            // 102 needs nextCursor 102, and after=100 with no messages needs 100.
            if (
                !ascending ||
                    !NUMERIC_CURSOR.matches(nextCursor) ||
                    (after != null && nextCursor.toLong() < after.toLong()) ||
                    (messages.isNotEmpty() && nextCursor != messages.last().id) ||
                    (messages.isEmpty() && after != null && nextCursor != after)
            ) {
                throw invalidResponse()
            }
            CommunityChatPage(messages, nextCursor, canPost, deletionVersion)
        } catch (failure: CommunityChatException) {
            throw failure
        } catch (_: Exception) {
            throw invalidResponse()
        }
    }

    override suspend fun post(userId: String, text: String): CommunityChatEntry {
        // Text is trimmed before the length check, so whitespace-only input fails with
        // INVALID_MESSAGE without any request. Length counts UTF-16 chars.
        val trimmed = text.trim()
        if (trimmed.length !in 1..500) {
            throw CommunityChatException(
                CommunityChatFailure.INVALID_MESSAGE,
                "Write a message up to 500 characters."
            )
        }
        val request =
            Request.Builder()
                .url("$base/v1/community-chat/spxtr/messages")
                .post(JSONObject().put("text", trimmed).toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .header("Authorization", "Bearer ${tokenFor(userId)}")
                .build()
        val body = execute(request)
        return try {
            body.requireEnvelope()
            // The server must echo the message back as the caller's own, with exactly the trimmed
            // text sent, or the reply counts as invalid.
            val message = body.optJSONObject("message")?.parseMessage() ?: throw invalidResponse()
            if (!message.isMine || message.text != trimmed) throw invalidResponse()
            message
        } catch (failure: CommunityChatException) {
            throw failure
        } catch (_: Exception) {
            throw invalidResponse()
        }
    }

    override suspend fun join(userId: String): Boolean {
        // join sends an empty JSON object as its body.
        val request =
            Request.Builder()
                .url("$base/v1/community-chat/spxtr/join")
                .post(JSONObject().toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .header("Authorization", "Bearer ${tokenFor(userId)}")
                .build()
        val body = execute(request)
        body.requireEnvelope()
        // Success needs canPost to be exactly true, so this method either returns true or throws.
        if (body.opt("canPost") != true) throw invalidResponse()
        return true
    }

    override suspend fun deleteMine(userId: String): Int {
        val request =
            Request.Builder()
                .url("$base/v1/community-chat/spxtr/messages/mine")
                .delete()
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .header("Authorization", "Bearer ${tokenFor(userId)}")
                .build()
        // Only status 200 counts as success here, unlike the 200..201 default.
        val body = execute(request, acceptedStatus = 200..200)
        body.requireEnvelope()
        // deletedCount must arrive as an Int, so a missing, textual or Long value is rejected.
        val deleted = body.opt("deletedCount") as? Int
        if (deleted == null || deleted < 0) throw invalidResponse()
        return deleted
    }

    /**
     * Any failure while getting or validating the token becomes AUTHENTICATION_REQUIRED.
     * CancellationException is rethrown so that coroutine cancellation still propagates.
     */
    private suspend fun tokenFor(userId: String): String =
        try {
            validatedBearerToken(accessToken.freshToken(userId))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            throw CommunityChatException(
                CommunityChatFailure.AUTHENTICATION_REQUIRED,
                "Sign in again to use Live Chat."
            )
        }

    private suspend fun execute(request: Request, acceptedStatus: IntRange = 200..201): JSONObject =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // This is registered before enqueue, so cancelling the coroutine cancels the call. The
            // onFailure that OkHttp then reports is dropped by the isActive guard.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                // Transport errors and timeouts all surface as SERVICE_UNAVAILABLE.
                override fun onFailure(call: Call, failure: IOException) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            CommunityChatException(
                                CommunityChatFailure.SERVICE_UNAVAILABLE,
                                "Live Chat is unavailable. Reconnecting…"
                            )
                        )
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // response.use closes the response even when a check below throws.
                        val parsed =
                            response.use { current ->
                                val mediaType =
                                    current.header("Content-Type")
                                        ?.substringBefore(';')
                                        ?.trim()
                                // Content-Type is checked before the status, with parameters such
                                // as charset stripped first. A non-JSON error page therefore gives
                                // INVALID_RESPONSE, not a mapped server error.
                                if (mediaType != "application/json") throw invalidResponse()
                                // The body is parsed before the status check because serverError
                                // reads its error field for 403.
                                val body = parseSingleJsonObject(current.readBounded())
                                if (current.code !in acceptedStatus) throw current.code.serverError(body)
                                // The server must mark every response as not cacheable.
                                val cacheDirectives =
                                    current
                                        .header("Cache-Control")
                                        .orEmpty()
                                        .lowercase(Locale.ROOT)
                                        .split(',')
                                        .map(String::trim)
                                // This check is reached only for accepted statuses, since errors
                                // throw earlier. Directives are matched one by one after
                                // lowercasing, so "private, No-Store" passes, while a missing
                                // header fails.
                                if ("no-store" !in cacheDirectives) throw invalidResponse()
                                body
                            }
                        // The isActive guard keeps a cancelled continuation from being resumed.
                        if (continuation.isActive) continuation.resume(parsed)
                    } catch (failure: Exception) {
                        if (continuation.isActive) {
                            // Typed failures, including mapped server errors, pass through
                            // unchanged. Other exceptions, such as JSON parse errors, become
                            // INVALID_RESPONSE.
                            continuation.resumeWithException(
                                if (failure is CommunityChatException) failure else invalidResponse()
                            )
                        }
                    }
                }
            })
        }

    // Reads the body, rejecting anything larger than 64 KiB.
    private fun Response.readBounded(): ByteArray {
        val body = body ?: throw invalidResponse()
        // contentLength is -1 when the length is unknown, so this only rejects a declared oversize
        // body. The loop enforces the limit while streaming: with 65,000 bytes read, another
        // 4,096-byte chunk gives 69,096 and throws.
        if (body.contentLength() > 65_536) throw invalidResponse()
        return body.byteStream().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (output.size() + read > 65_536) throw invalidResponse()
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    }

    private fun JSONObject.requireEnvelope() {
        // optInt yields -1 for a missing schemaVersion, so the check fails.
        if (
            optInt("schemaVersion", -1) != 1 ||
                optString("roomId") != "spxtr"
        ) {
            throw invalidResponse()
        }
    }

    private fun JSONObject.parseMessage(): CommunityChatEntry {
        val id = optString("id")
        val author = optString("authorName")
        val text = optString("text")
        val created = optString("createdAt")
        // Author names must be 1 to 64 chars with no control characters below space and no DEL.
        // Text must be 1 to 500 chars, the same bound post applies, and isMine must be a real JSON
        // boolean.
        if (
            !NUMERIC_CURSOR.matches(id) ||
                author.length !in 1..64 ||
                author.any { it < ' ' || it == '\u007f' } ||
                text.length !in 1..500 ||
                opt("isMine") !is Boolean
        ) {
            throw invalidResponse()
        }
        // createdAt must be an instant that Instant.parse accepts, and it is stored as epoch
        // milliseconds.
        val timestamp =
            try {
                Instant.parse(created).toEpochMilli()
            } catch (_: DateTimeParseException) {
                throw invalidResponse()
            }
        // getBoolean cannot throw here because isMine was already checked to be a Boolean.
        return CommunityChatEntry(id, author, text, timestamp, getBoolean("isMine"))
    }

    /**
     * Maps statuses outside acceptedStatus to typed failures. A 403 splits on the body's error
     * code, and any status not listed, including 3xx and 5xx, means SERVICE_UNAVAILABLE.
     */
    private fun Int.serverError(body: JSONObject): CommunityChatException =
        when (this) {
            400, 413 ->
                CommunityChatException(
                    CommunityChatFailure.INVALID_MESSAGE,
                    "Write a message up to 500 characters."
                )
            401 ->
                CommunityChatException(
                    CommunityChatFailure.AUTHENTICATION_REQUIRED,
                    "Sign in again to use Live Chat."
                )
            403 -> {
                if (body.optString("error") == "chat_join_required") {
                    CommunityChatException(
                        CommunityChatFailure.JOIN_REQUIRED,
                        "Reconnect to Live Chat and try again."
                    )
                } else {
                    CommunityChatException(
                        CommunityChatFailure.AUTHENTICATION_REQUIRED,
                        "Sign in again to use Live Chat."
                    )
                }
            }
            429 ->
                CommunityChatException(
                    CommunityChatFailure.RATE_LIMITED,
                    "Slow down a moment before sending another message."
                )
            else ->
                CommunityChatException(
                    CommunityChatFailure.SERVICE_UNAVAILABLE,
                    "Live Chat is unavailable. Reconnecting…"
                )
        }

    /**
     * A new exception is built on each call, so each one carries its own stack trace.
     */
    private fun invalidResponse(): CommunityChatException =
        CommunityChatException(
            CommunityChatFailure.INVALID_RESPONSE,
            "Live Chat could not be updated. Try again shortly."
        )

    private companion object {
        // The content type for the request bodies sent by post and join.
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
