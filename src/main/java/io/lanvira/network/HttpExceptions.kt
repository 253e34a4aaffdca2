package io.lanvira.network

import io.ktor.client.plugins.ResponseException

/**
 * Every non-2xx response Ktor throws when expectSuccess is on (4xx, 5xx and unfollowed 3xx), each
 * carrying the response.
 */
public typealias HttpExceptions = ResponseException
