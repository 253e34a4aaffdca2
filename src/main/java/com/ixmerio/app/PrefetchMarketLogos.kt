/*
 * Enqueues one 128×128 Coil request per URL on the singleton loader without awaiting results; it
 * drops no duplicate URLs.
 */
package com.ixmerio.app

import android.app.Application
import coil3.SingletonImageLoader
import coil3.request.ImageRequest

internal fun prefetchMarketLogos(urls: List<String>, application: Application) {
    urls.forEach { url ->
        SingletonImageLoader.get(application).enqueue(
            ImageRequest.Builder(application)
                .data(url)
                .size(128, 128)
                .build(),
        )
    }
}
