/*
 * Reads the backend's market catalog and charts over HTTP and keeps a WebSocket open for live
 * events. HTTP reads run on the IO dispatcher and fail on any non-success status. Each stream()
 * collection opens its own socket. That socket sends the current subscription set and every later
 * change, and turns frames into parsed events until a close or failure ends the flow with an
 * exception.
 */
package com.ixmerio.app.data

import com.ixmerio.app.BuildConfig
import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.StockId
import java.io.EOFException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app backend's market data: the catalog and charts over HTTP (`GET v1/market/catalog`,
 * `GET v1/market/charts/{stockId}/{range}`) and the live stream over a WebSocket
 * (`v1/market/stream`), which is told the stocks whose charts the app keeps warm.
 */
internal class LiveMarketDataClient(
    baseUrl: String = BuildConfig.MARKET_DATA_URL,
    private val http: OkHttpClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS).pingInterval(20, TimeUnit.SECONDS).build(),
) {
    /**
     * Validated once at construction. An invalid base URL fails creating the client.
     */
    private val base = validatedRobinhoodBackend(baseUrl).toHttpUrl()
    /**
     * Shared by every open stream. A StateFlow hands each new socket the current set at once and
     * skips re-sending an equal set.
     */
    private val subscription = MutableStateFlow<Set<StockId>>(emptySet())

    /**
     * The raw catalog object, before parsing.
     */
    suspend fun catalogJson(): JSONObject = get(base.newBuilder().addPathSegments("v1/market/catalog").build())

    /**
     * Parses the same catalog object into typed instruments and provider statuses.
     */
    suspend fun catalog(): LiveCatalog = LiveMarketDataParser.catalog(catalogJson())

    /**
     * The path is v1/market/charts, then the stock id, then the parser's code for the range.
     */
    suspend fun chart(id: StockId, range: ChartRange): LiveChart {
        val url = base.newBuilder().addPathSegments("v1/market/charts").addPathSegment(id.value)
            .addPathSegment(LiveMarketDataParser.rangeCode(range)).build()
        // A chart for another stock or range throws IllegalArgumentException instead of being
        // returned.
        return LiveMarketDataParser.chart(get(url)).also { require(it.stockId == id && it.range == range) }
    }

    /** The stocks the stream sends charts for; an open stream passes a change on at once. */
    fun subscribe(ids: Set<StockId>) {
        subscription.value = ids
    }

    /** One connection's events. It ends only by failing, with the failure that ended the socket. */
    fun stream(): Flow<MarketStreamEvent> = socketInputs().mapNotNull { input ->
        when (input) {
            is RawMarketSocketInput.Frame -> LiveMarketDataParser.event(input.text)
            is RawMarketSocketInput.End -> throw input.failure
        }
    }

    /**
     * Each collection builds a new request and socket. Closing the channel ends collection and
     * runs awaitClose.
     */
    private fun socketInputs(): Flow<RawMarketSocketInput> = callbackFlow {
        val request = Request.Builder().url(base.newBuilder().addPathSegments("v1/market/stream").build()).build()
        val socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Blocks OkHttp's listener thread while the channel is full, so frames are held
                // back rather than dropped.
                trySendBlocking(RawMarketSocketInput.Frame(text))
            }

            // Answers the server's close with a normal close (1000), then ends the flow with an
            // EOFException carrying the server's code.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                trySendBlocking(RawMarketSocketInput.End(EOFException("Market stream closed ($code).")))
                channel.close()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A handshake answered with any status but 101 becomes MarketDataHttpException
                // with that code, for example 503. Other failures keep OkHttp's throwable.
                val failure = response?.takeIf { it.code != 101 }?.let { MarketDataHttpException(it.code) } ?: t
                trySendBlocking(RawMarketSocketInput.End(failure))
                channel.close()
            }
        })
        // Sends {"type":"subscribe","stockIds":[...]} for the current set and for every later
        // change while this socket lives.
        val subscriber = launch {
            subscription.collect { ids ->
                socket.send(JSONObject().put("type", "subscribe").put("stockIds", JSONArray(ids.map { it.value })).toString())
            }
        }
        // Runs when the collector cancels or the channel closes. It stops the subscriber and drops
        // the socket at once.
        awaitClose {
            subscriber.cancel()
            socket.cancel()
        }
    }

    /**
     * runInterruptible lets coroutine cancellation interrupt the blocking call. The response is
     * closed after its body is parsed as a JSON object.
     */
    private suspend fun get(url: HttpUrl): JSONObject = withContext(Dispatchers.IO) {
        runInterruptible { http.newCall(Request.Builder().url(url).build()).execute() }.use { response ->
            if (!response.isSuccessful) throw MarketDataHttpException(response.code)
            JSONObject(requireNotNull(response.body).string())
        }
    }
}
