package com.ixmerio.app.screens

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Decoding runs on the IO dispatcher so the disk read and decode stay off the caller's thread; the
 * second argument is always true.
 */
internal suspend fun loadSavedArtwork(localFile: File): SavedArtworkLoad = withContext(Dispatchers.IO) {
    // A file that cannot be decoded yields a null bitmap rather than an error.
    SavedArtworkLoad(
        runCatching { BitmapFactory.decodeFile(localFile.absolutePath)?.asImageBitmap() }.getOrNull(),
        true
    )
}
