package com.ixmerio.core.market

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Opens stream() again after each failure, once handler has seen it and retryDelayMillis has
 * passed. A stream that ends without failing is opened again only if its last event passes
 * shouldReconnect; otherwise the flow completes. Failures of the downstream collector are not
 * caught.
 */
fun <T> recoveringMarketStream(
    stream: suspend () -> Flow<T>,
    handler: suspend (Exception) -> Unit,
    shouldReconnect: (T) -> Boolean,
    retryDelayMillis: Long = 2_000L,
): Flow<T> = flow {
    while (true) {
        var failure: Exception? = null
        var last: T? = null
        var received = false
        flow { emitAll(stream()) }
            .catch { cause ->
                failure = (cause as? Exception)?.takeUnless { it is CancellationException } ?: throw cause
            }
            .collect { event ->
                last = event
                received = true
                emit(event)
            }
        val failed = failure
        if (failed != null) {
            handler(failed)
        } else {
            @Suppress("UNCHECKED_CAST")
            if (!received || !shouldReconnect(last as T)) return@flow
        }
        delay(retryDelayMillis)
    }
}
