package com.ixmerio.app.screens

import androidx.compose.ui.graphics.ImageBitmap

/** A saved artwork file's decoded image (null when it could not be decoded) and whether the load ran. */
internal data class SavedArtworkLoad(
    val bitmap: ImageBitmap?,
    val loaded: Boolean,
)
