package com.ixmerio.app.data

data class PythEthSnapshot(
    val status: String = "unavailable",
    val quote: PythEthQuote? = null,
    val serverTimeMs: Long = System.currentTimeMillis(),
    val receivedAtNanos: Long = System.nanoTime(),
    val hasServerTime: Boolean = false,
) {
    /**
     * Server time plus monotonic time elapsed since receipt, so wall-clock changes don't shift it.
     */
    fun nowMillis(): Long =
        serverTimeMs + ((System.nanoTime() - receivedAtNanos) / 1_000_000L).coerceAtLeast(0L)

    /**
     * Returns the quote only while the status is `live` and its publish
     * time is between 1 s ahead of and 5 s behind [nowMillis]; otherwise
     * null.
     */
    fun freshQuote(nowMillis: Long = nowMillis()): PythEthQuote? {
        val q = quote ?: return null
        if (status != "live") return null
        // Example: publishTime 100 and now 104_500 ms give age 4_500, still fresh.
        val ageMs = nowMillis - q.publishTime * 1_000L
        return if (ageMs in -1_000L..5_000L) q else null
    }
}
