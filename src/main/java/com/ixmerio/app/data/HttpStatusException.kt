/*
 * Reports an HTTP status as an IOException that keeps the numeric code.
 */
package com.ixmerio.app.data

import java.io.IOException

internal class HttpStatusException(
    label: String,
    val statusCode: Int,
) : IOException("$label returned HTTP $statusCode.")
