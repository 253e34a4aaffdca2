/*
 * Builds the Ktor HttpClient used for API calls through kotlin-inject. provideKtorProvider creates
 * a logging plugin, passes it to the private client factory together with the environment and
 * three identity strings, and wraps the resulting client in a KtorProvider. Every request made
 * through that client gets a base URL chosen from the environment, JSON content headers, three
 * identity headers, 60-second timeouts and debug logging of each request and response.
 */
package io.lanvira.network

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.accept
import io.ktor.client.request.headers
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.lanvira.di.KmpAppScope
import io.lanvira.logging.LanviraLogger
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Provides

interface NetworkBindings {

    // logger plugin
    fun createLoggerPlugin(
        logger: LanviraLogger,
    ): ClientPlugin<Unit> = createClientPlugin("CustomLoggerPlugin") {
        // Runs before each request is sent and logs the method, the full URL, the headers built so
        // far and the body object as it is set on the builder at that point.
        onRequest { request, _ ->
            logger.debug(
                """
                    ============= API REQUEST ==============
                    ${request.method.value} => ${request.url}
                    HEADERS => ${request.headers.build()}
                    BODY => ${request.body}
                    =============END API REQUEST============
                """.trimIndent()
            )
        }
        // Interpolates the HttpResponse object itself rather than reading its body, so the body
        // stays unconsumed for the caller to read.
        onResponse { response ->
            logger.debug(
                """
                    ============= API RESPONSE ==============
                    [${response.request.method.value}] ${response.request.url}
                    STATUS => ${response.status}
                    BODY => $response
                    ============= END API RESPONSE===========
                """.trimIndent()
            )
        }
    }

    // ktor provider
    @Provides
    @KmpAppScope
    fun provideKtorProvider(
        lanviraEnvironment: LanviraEnvironment,
        logger: LanviraLogger,
        // headers
        lanviraAppId: String,
        lanviraAppClientId: String,
        appBundleIdentifier: String,
    ): KtorProvider {
        // The plugin is built once here and installed into the single client that is created
        // below.
        val customLoggerPlugin = createLoggerPlugin(logger)
        return KtorProvider(
            createKtorHttpClient(
                lanviraEnvironment = lanviraEnvironment,
                customLoggerPlugin = customLoggerPlugin,
                // headers
                lanviraAppId = lanviraAppId,
                lanviraAppClientId = lanviraAppClientId,
                appBundleIdentifier = appBundleIdentifier,
            )
        )
    }

    // ktor client
    private fun createKtorHttpClient(
        lanviraEnvironment: LanviraEnvironment,
        customLoggerPlugin: ClientPlugin<Unit>,
        lanviraAppId: String,
        lanviraAppClientId: String,
        appBundleIdentifier: String,
    ): HttpClient {
        return HttpClient {
            // With expectSuccess set, Ktor throws a ResponseException for any non-2xx status, so
            // callers see failures as exceptions rather than as returned responses.
            expectSuccess = true
            install(HttpTimeout) {
                // 60000 ms is 60 seconds, applied both to socket inactivity and to the whole
                // request; the connect timeout keeps Ktor's default.
                val timeout = 60000L
                socketTimeoutMillis = timeout
                requestTimeoutMillis = timeout
            }
            install(Resources)
            install(customLoggerPlugin)
            defaultRequest {
                // Relative request paths resolve against this base URL; the content type and
                // Accept header both default to JSON.
                url(baseUrl(lanviraEnvironment))
                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)
                // headers
                headers {
                    // These three identity headers are appended to each request sent through this
                    // client.
                    append("lanvira-app-id", lanviraAppId)
                    append("lanvira-client-id", lanviraAppClientId)
                    append("x-native-app-identifier", appBundleIdentifier)
                }
            }
            install(ContentNegotiation) {
                json(
                    Json {
                        // ignoreUnknownKeys lets responses carry fields the models lack,
                        // explicitNulls = false omits null properties when encoding and reads
                        // absent nullable fields as null, and isLenient accepts loosely formatted
                        // JSON.
                        prettyPrint = true
                        isLenient = true
                        ignoreUnknownKeys = true
                        explicitNulls = false
                    },
                )
            }
        }
    }
}
