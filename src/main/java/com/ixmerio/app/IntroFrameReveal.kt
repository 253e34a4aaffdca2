/*
 * Sets introFrameShown only after two frames have passed on the frame clock.
 */
package com.ixmerio.app

import androidx.compose.runtime.withFrameNanos

internal suspend fun MainActivity.revealIntroFrame() {
    withFrameNanos { }
    withFrameNanos { }
    introFrameShown = true
}
