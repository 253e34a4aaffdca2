/*
 * Checks a Solana mint address with a backend endpoint and turns the outcome into a
 * CommunityTokenMintValidation status. validate canonicalizes the mint, gets a fresh bearer token
 * for the user, builds a GET request and passes it to execute. execute runs the request
 * asynchronously on a restricted client and resumes the suspended caller with a result. parse
 * accepts a 200 only when the headers, the exact field set and every value match, and it uses
 * readBounded to cap the body size. Error codes map to INVALID, AUTH_REQUIRED or UNAVAILABLE.
 */
package com.ixmerio.app.data

import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import com.ixmerio.app.wallet.parseSingleJsonObject
import com.ixmerio.app.wallet.validatedBearerToken
import com.ixmerio.app.wallet.validatedTransferBackend
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class CommunityTokenMintValidator(
    baseUrl: String,
    private val accessToken: CommunityTokenMintAccessTokenProvider,
    http: OkHttpClient = OkHttpClient(),
    allowLoopbackHttp: Boolean = false
) {
    private val base = validatedTransferBackend(baseUrl, allowLoopbackHttp)
    /**
     * Derives a client that refuses redirects, retries and caching, so a response can only come
     * from the validated base; the call timeout limits the whole exchange to 15 seconds.
     */
    private val client = http.newBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .cache(null)
        .build()

    suspend fun validate(userId: String, mint: String): CommunityTokenMintValidation {
        // An input that does not canonicalize is rejected as INVALID before any token is fetched
        // or any network call is made.
        val canonicalMint = canonicalSolanaPublicKey(mint)
            ?: return CommunityTokenMintValidation(CommunityTokenMintStatus.INVALID)
        val token = try {
            validatedBearerToken(accessToken.freshToken(userId))
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return CommunityTokenMintValidation(CommunityTokenMintStatus.AUTH_REQUIRED)
        }
        // The canonical mint goes into the path, and the response's mintAddress must echo the same
        // value.
        val request = Request.Builder()
            .url("$base/v1/community-tokens/$canonicalMint/validate")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        return execute(request, canonicalMint)
    }

    private suspend fun execute(
        request: Request,
        expectedMint: String
    ): CommunityTokenMintValidation = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine aborts the HTTP call, but the callback can still fire
        // afterwards, which is why both callbacks check isActive.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, failure: IOException) {
                if (continuation.isActive) {
                    continuation.resume(
                        CommunityTokenMintValidation(CommunityTokenMintStatus.UNAVAILABLE)
                    )
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Any exception while parsing, including a body over the size cap, is reported as
                // UNAVAILABLE, and use closes the response on every path.
                val result = try {
                    response.use { parse(it, expectedMint) }
                } catch (_: Exception) {
                    CommunityTokenMintValidation(CommunityTokenMintStatus.UNAVAILABLE)
                }
                if (continuation.isActive) continuation.resume(result)
            }
        })
    }

    internal fun parse(
        response: Response,
        expectedMint: String
    ): CommunityTokenMintValidation = when (response.code) {
        200 -> {
            val contentType = response.header("Content-Type")
                ?.substringBefore(';')
                ?.trim()
            // A success counts only if it is served as application/json, with parameters such as
            // charset ignored, and its Cache-Control holds a no-store directive. For example,
            // "private, No-Store" passes, while a missing header fails.
            if (contentType != "application/json" ||
                response.header("Cache-Control").orEmpty()
                    .lowercase(Locale.ROOT)
                    .split(',')
                    .map { it.trim() }
                    .none { it == "no-store" }
            ) {
                CommunityTokenMintValidation(CommunityTokenMintStatus.UNAVAILABLE)
            } else {
                val body = try {
                    parseSingleJsonObject(readBounded(response))
                } catch (_: Exception) {
                    return CommunityTokenMintValidation(CommunityTokenMintStatus.UNAVAILABLE)
                }
                // Extra fields and missing fields both fail, so the four expected names plus
                // "error" is rejected.
                val keysAreExact = body.keys().asSequence().toSet() ==
                    setOf("schemaVersion", "network", "mintAddress", "valid")
                val schemaVersion = body.opt("schemaVersion")
                // schemaVersion must be numeric and print as "1", so the integer 1 passes while
                // the string "1" or 1.0 fails; valid must be the boolean true, not the string
                // "true".
                if (
                    !keysAreExact ||
                    schemaVersion !is Number ||
                    schemaVersion.toString() != "1" ||
                    body.optString("network") != "solana-mainnet" ||
                    body.optString("mintAddress") != expectedMint ||
                    body.opt("valid") != true
                ) {
                    CommunityTokenMintValidation(CommunityTokenMintStatus.UNAVAILABLE)
                } else {
                    CommunityTokenMintValidation(
                        CommunityTokenMintStatus.VALID,
                        expectedMint
                    )
                }
            }
        }
        // All other non-200 codes, 5xx included, fall through to UNAVAILABLE.
        400, 404, 422 -> CommunityTokenMintValidation(CommunityTokenMintStatus.INVALID)
        401, 403 -> CommunityTokenMintValidation(CommunityTokenMintStatus.AUTH_REQUIRED)
        else -> CommunityTokenMintValidation(CommunityTokenMintStatus.UNAVAILABLE)
    }

    private fun readBounded(response: Response): ByteArray {
        val body = response.body ?: throw IOException("Missing mint-validation response")
        // A declared length over the cap fails early, while -1 for an unknown length passes here
        // and is caught by the loop instead.
        if (body.contentLength() > MAX_RESPONSE_BYTES) {
            throw IOException("Mint-validation response too large")
        }
        return body.byteStream().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // Checking before writing keeps the output at 8,192 bytes or fewer: with 8,000
                // bytes already held, a further 1,024-byte read throws.
                if (output.size() + count > MAX_RESPONSE_BYTES) {
                    throw IOException("Mint-validation response too large")
                }
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
    }

    private companion object {
        const val MAX_RESPONSE_BYTES = 8_192
    }
}
