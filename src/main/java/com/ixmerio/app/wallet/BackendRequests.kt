package com.ixmerio.app.wallet

import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The backend's base URL without a trailing slash. It must be https, or plain http to this
 * device's loopback address where the caller allows it; user info, query and fragment are refused.
 */
fun validatedTransferBackend(baseUrl: String, allowLoopbackHttp: Boolean): String {
    val uri = URI(baseUrl.trim())
    val loopback = uri.host == "127.0.0.1" || uri.host == "localhost"
    require(uri.scheme == "https" || (uri.scheme == "http" && allowLoopbackHttp && loopback)) {
        "The backend must be https"
    }
    require(!uri.host.isNullOrEmpty() && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null) {
        "The backend URL must name only a host and a path"
    }
    return uri.toString().trimEnd('/')
}

/** A bearer token as it may go into an Authorization header: present, printable and without spaces. */
fun validatedBearerToken(token: String?): String {
    require(!token.isNullOrEmpty() && token.length <= 8_192 && token.all { it in '!'..'~' }) {
        "No usable access token"
    }
    return token
}

@JvmName("validatedBearerTokenOf")
fun String?.validatedBearerToken(): String = validatedBearerToken(this)

/** Exactly one JSON object in strict UTF-8, with nothing but white space after it. */
fun parseSingleJsonObject(bytes: ByteArray): JSONObject {
    val text = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
    val tokener = JSONTokener(text)
    val value = tokener.nextValue()
    require(value is JSONObject && tokener.nextClean() == '\u0000') { "Expected a single JSON object" }
    return value
}
