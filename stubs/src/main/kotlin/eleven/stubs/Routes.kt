package eleven.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One request as a handler sees it: the path's {name} parts in params, the headers and the body.
 */
class Call(
    val params: Map<String, String>,
    private val rawQuery: String?,
    private val headers: (String) -> String?,
    readBody: () -> String,
) {
    val body: String by lazy(readBody)

    /** The query string's parameters, decoded. */
    val query: Map<String, String> by lazy {
        rawQuery.orEmpty().split('&').filter { '=' in it }.associate { part ->
            val (name, value) = part.split('=', limit = 2)
            java.net.URLDecoder.decode(name, "UTF-8") to java.net.URLDecoder.decode(value, "UTF-8")
        }
    }

    fun header(name: String): String? = headers(name)
}

/**
 * An answer: an HTTP status and a JSON body.
 */
class Reply(val status: Int, val body: JsonElement, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun ok(body: JsonElement = JsonObject(emptyMap())) = Reply(200, body)

        /** A redirect to [location] (302). */
        fun redirect(location: String) = Reply(302, JsonObject(emptyMap()), mapOf("Location" to location))

        /**
         * The error body the services use: {"error": message, "code": code}.
         */
        fun error(status: Int, code: String, message: String) =
            Reply(status, buildJsonObject { put("error", message); put("code", code) })
    }
}

/**
 * A stand-in's routes ("GET", "/api/v1/apps/{appId}" → handler), served on 127.0.0.1:port. A path no
 * route knows answers 404, a handler that throws 500.
 */
class Routes(private val port: Int) {
    private class Route(val method: String, val pattern: Regex, val names: List<String>, val handler: (Call) -> Reply)

    private val routes = mutableListOf<Route>()

    fun on(method: String, path: String, handler: (Call) -> Reply) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        routes += Route(method, Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)")), names, handler)
    }

    fun start(): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
        server.executor = Executors.newCachedThreadPool { task -> Thread(task, "stub-$port").apply { isDaemon = true } }
        server.start()
        return server
    }

    /**
     * The reply of the route matching method and (decoded) path; a server other than start()'s
     * hands its requests in here.
     */
    fun dispatch(method: String, path: String, rawQuery: String?, headers: (String) -> String?, readBody: () -> String): Reply = try {
        routes.firstNotNullOfOrNull { route ->
            val match = route.pattern.matchEntire(path)
            if (match == null || route.method != method) null
            else route.handler(Call(route.names.zip(match.groupValues.drop(1)).toMap(), rawQuery, headers, readBody))
        } ?: Reply.error(404, "not_found", "No route for $method $path")
    } catch (e: Exception) {
        Reply.error(500, "stub_failure", e.toString())
    }

    private fun respond(exchange: HttpExchange) {
        val reply = dispatch(exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.rawQuery, { exchange.requestHeaders.getFirst(it) }) {
            exchange.requestBody.readBytes().decodeToString()
        }
        val bytes = reply.body.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
