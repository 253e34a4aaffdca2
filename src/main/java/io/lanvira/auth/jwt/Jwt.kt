package io.lanvira.auth.jwt

import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

data class Jwt(
    val header: Map<String, JsonPrimitive>,
    val claims: Map<String, JsonPrimitive>,
    val signature: String,
) {
    // Apply -1 minute to ensure that the token is not expired right of the bat, and we can handle
    // up to a minute worth of clock skew.
    private val expirationThreshold = 60.seconds.toLong(DurationUnit.MILLISECONDS)

    fun isExpired(): Boolean {
        // A missing or non-numeric exp claim is treated as expired.
        val jwtExpiration = claims["exp"]
            ?.longOrNull?.seconds?.inWholeMilliseconds ?: return true

        val jwtExpirationWithBuffer = jwtExpiration - expirationThreshold
        val time = Clock.System.now().toEpochMilliseconds()
        // An exp of 1000 s becomes a 940,000 ms cutoff, and any later clock reading counts as
        // expired.
        return jwtExpirationWithBuffer < time
    }
}
