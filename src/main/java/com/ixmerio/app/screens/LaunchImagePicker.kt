/*
 * Imports a picked image through TokenLaunchArtworkStore and passes the resulting URI string to
 * onImage, with importing true for the whole import.
 */
package com.ixmerio.app.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.ixmerio.app.tokenlaunch.TokenLaunchArtworkStore

import java.util.concurrent.CancellationException

internal suspend fun pickLaunchImage(
    onImage: (String) -> Unit,
    context: Context,
    uri: Uri,
    importing: MutableState<Boolean>
) {
    importing.value = true
    try {
        val imageUri = TokenLaunchArtworkStore.importPickedImage(context, uri)
        // Skipped when the import throws, so the caller receives no value and the user sees a
        // toast instead.
        onImage(imageUri)
    } catch (error: CancellationException) {
        // Let coroutine cancellation propagate instead of reporting it as a bad image.
        throw error
    } catch (_: Exception) {
        Toast.makeText(context, "Couldn't use that image. Choose another.", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success, failure and cancellation alike.
        importing.value = false
    }
}
