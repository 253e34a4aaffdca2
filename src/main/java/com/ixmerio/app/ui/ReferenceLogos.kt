package com.ixmerio.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.ixmerio.app.R

/** The app mark filling modifier's box; with space it keeps a 12% margin on each side. */
@Composable
fun BrandLogo(modifier: Modifier = Modifier, space: Boolean = false) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Image(
            painterResource(R.drawable.eleven_in_app_logo),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(if (space) .76f else 1f),
            contentScale = ContentScale.Fit,
        )
    }
}

/** The app mark on a square of rd(size) whose corner radius is radiusFactor of the side. */
@Composable
fun SquareLogo(size: Float, radiusFactor: Float) {
    Image(
        painterResource(R.drawable.eleven_in_app_logo),
        contentDescription = null,
        modifier = Modifier.size(rd(size)).clip(RoundedCornerShape(rd(size * radiusFactor))),
        contentScale = ContentScale.Crop,
    )
}

/** The SOL token mark in a circle of rd(size). */
@Composable
fun SolanaLogo(size: Float) {
    Image(
        painterResource(R.drawable.token_sol_official),
        contentDescription = null,
        modifier = Modifier.size(rd(size)).clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}
