/*
 * Checks that recoveringMarketStream calls the stream factory again after a failure. It also calls
 * it again after a run whose last event passes shouldReconnect, and it ends once the last event
 * fails that check. Failures go to handler rather than downstream.
 */
package com.ixmerio.core.market

import java.io.IOException
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class RecoveringMarketStreamTest {
    @Test
    fun reconnectsAfterAFailureAndStopsWhenTheLastEventSaysSo() = runBlocking {
        var attempts = 0
        val failures = mutableListOf<Exception>()
        val events = recoveringMarketStream(
            stream = {
                attempts += 1
                flow {
                    emit("tick$attempts")
                    when (attempts) {
                        // On the first attempt, tick1 is kept, then the drop goes to handler and a
                        // second attempt starts.
                        1 -> throw IOException("dropped")
                        2 -> emit("tick")
                        else -> emit("closed")
                    }
                }
            },
            handler = { failures += it },
            shouldReconnect = { it != "closed" },
            retryDelayMillis = 0,
        ).toList()

        // Attempt 2 ends on "tick", so the stream reconnects. Attempt 3 ends on "closed", so
        // collection finishes.
        assertEquals(listOf("tick1", "tick2", "tick", "tick3", "closed"), events)
        assertEquals(listOf("dropped"), failures.map { it.message })
    }
}
