// Stands in for the Lanvira sign-in and wallet service that the embedded SDK (io.lanvira) calls: its
// REST API under /api/v1/ on 127.0.0.1:8789, the address io.lanvira.network.LanviraEnvironment uses
// unless the system property lanvira.url names another. Apps, their client ids and configs come from
// lanvira-apps.json.
package eleven.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object LanviraService {
    /**
     * 8789, or the port of the lanvira.url setting when one is given (the SDK reads the same one).
     */
    val PORT: Int = System.getProperty("lanvira.url")?.let { java.net.URI(it).port } ?: 8789

    /**
     * appId → {"clientIds": [...], "config": <what GET apps/{appId} returns>}.
     */
    private val apps: JsonObject by lazy {
        val text = LanviraService::class.java.getResource("/eleven/stubs/lanvira-apps.json")!!.readText()
        Json.parseToJsonElement(text).jsonObject["apps"]!!.jsonObject
    }

    /**
     * Sign-in and sessions (LanviraAuth); an app's customJwtSecret checks the app's own JWTs.
     */
    private val auth = LanviraAuth(System.getProperty("lanvira.url") ?: "http://127.0.0.1:$PORT") { appId -> apps[appId]?.jsonObject?.get("customJwtSecret")?.jsonPrimitive?.content }

    /** The embedded wallets and their Wallet API (LanviraWallets). */
    internal val wallets by lazy { LanviraWallets(System.getProperty("lanvira.url") ?: "http://127.0.0.1:$PORT", auth) }

    /** Test-only: the next [count] Solana signAndSendTransaction calls answer transaction_broadcast_failure. */
    fun failNextSolanaSends(count: Int) {
        System.setProperty(FAILED_SENDS, count.toString())
    }

    /** Whether this send is one to fail, counting it off (a system property: one per JVM, whichever class loader asks). */
    internal fun failedSend(): Boolean = synchronized(System.getProperties()) {
        val left = System.getProperty(FAILED_SENDS)?.toInt() ?: 0
        if (left > 0) System.setProperty(FAILED_SENDS, (left - 1).toString())
        left > 0
    }

    private const val FAILED_SENDS = "eleven.stubs.lanvira.failedSends"

    fun start() {
        Routes(PORT).apply {
            on("GET", "/api/v1/apps/{appId}") { call ->
                appOf(call, call.params.getValue("appId")) ?: Reply.ok(apps.getValue(call.params.getValue("appId")).jsonObject.getValue("config"))
            }
            // The SDK's analytics events (sdk_initialize): accepted, nothing is kept.
            on("POST", "/api/v1/analytics_events") { call -> appOf(call, call.header("lanvira-app-id")) ?: Reply.ok() }
            auth.routes(this) { call -> appOf(call, call.header("lanvira-app-id")) }
            wallets.routes(this) { call -> appOf(call, call.header("lanvira-app-id")) }
        }.start()
    }

    /**
     * Every call names its app in the lanvira-app-id and lanvira-client-id headers; null when both
     * are known and belong together, else the error reply.
     */
    private fun appOf(call: Call, appId: String?): Reply? {
        val app = apps[appId]?.jsonObject ?: return Reply.error(404, "app_not_found", "No app with id $appId")
        if (call.header("lanvira-app-id") != appId) return Reply.error(401, "invalid_app_id", "lanvira-app-id does not name this app")
        val clientIds = app.getValue("clientIds").jsonArray.map { it.jsonPrimitive.content }
        if (call.header("lanvira-client-id") !in clientIds) return Reply.error(401, "invalid_client_id", "Unknown app client id")
        return null
    }
}
