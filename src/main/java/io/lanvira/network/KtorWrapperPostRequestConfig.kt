/*
 * Request configuration for wrapped POST calls; invoke leaves the HttpRequestBuilder unchanged.
 */
package io.lanvira.network

import io.ktor.client.request.HttpRequestBuilder

internal object KtorWrapperPostRequestConfig : (HttpRequestBuilder) -> Unit {

    override fun invoke(builder: HttpRequestBuilder) {
    }
}
