/*
 * Imports a picked image and hands its URI to onLocalTokenImageChosen, reporting failures through
 * imageError instead of a toast.
 */
package com.ixmerio.app.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.ixmerio.app.tokenlaunch.TokenLaunchArtworkStore

import java.util.concurrent.CancellationException

internal suspend fun pickLaunchedTokenImage(
    context: Context,
    uri: Uri,
    onLocalTokenImageChosen: (String) -> Boolean,
    importing: MutableState<Boolean>,
    imageError: MutableState<String?>
) {
    importing.value = true
    // Clears the previous pick's message before this attempt starts.
    imageError.value = null
    try {
        val imageUri = TokenLaunchArtworkStore.importPickedImage(context, uri)
        // A false callback result sets a save message, separate from the message shown when the
        // import throws.
        if (!onLocalTokenImageChosen(imageUri)) imageError.value = "Couldn't save image. Try again."
    } catch (error: CancellationException) {
        // Let coroutine cancellation propagate instead of reporting it as a bad image.
        throw error
    } catch (_: Exception) {
        imageError.value = "Couldn't use that image. Choose another."
    } finally {
        importing.value = false
    }
}
