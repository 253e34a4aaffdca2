/*
 * Picks one of five drawables from an avatar variant number and draws it inside a circle. The
 * image fills the clipped box, is cropped to cover it, then zoomed by a per-variant factor so its
 * edges fall outside the circle.
 */
package com.ixmerio.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.ixmerio.app.R

/**
 * Equals the number of distinct drawables the when below can return, profile_orb_0 to
 * profile_orb_4.
 */
const val PROFILE_AVATAR_COUNT = 5

@Composable
fun ProfileAvatar(
    variant: Int,
    modifier: Modifier = Modifier,
) {
    // Any value other than 1 to 4, including 0 or a negative number, falls back to profile_orb_0.
    val resource = when (variant) {
        1 -> R.drawable.profile_orb_1
        2 -> R.drawable.profile_orb_2
        3 -> R.drawable.profile_orb_3
        4 -> R.drawable.profile_orb_4
        else -> R.drawable.profile_orb_0
    }
    // Per-variant zoom applied to the image inside the circular clip.
    val scale = when (variant) {
        2 -> 1.09f
        3 -> 1.10f
        else -> 1.18f
    }

    // The clip is on the Box, so the scaled image is trimmed at the circle: at 1.18f a 100 dp box
    // shows the middle of a 118 dp image, losing 9 dp per side.
    Box(
        modifier = modifier.clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(resource),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .scale(scale),
            contentScale = ContentScale.Crop,
        )
    }
}
