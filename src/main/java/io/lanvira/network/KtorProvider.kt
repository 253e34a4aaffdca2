package io.lanvira.network

import io.ktor.client.HttpClient

/**
 * Holds the one HttpClient of a component (NetworkBindings.provideKtorProvider), set up with the
 * service's base URL, the app headers and JSON.
 */
class KtorProvider(val httpClient: HttpClient)
