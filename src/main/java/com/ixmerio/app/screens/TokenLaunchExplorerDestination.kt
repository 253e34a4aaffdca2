package com.ixmerio.app.screens

/**
 * Explicit post-launch explorer target.
 *
 * Real confirmed launches use the launch transaction's Solscan URL; the uiPreview
 * mint uses the backend explorer page.
 */
data class TokenLaunchExplorerDestination(
    val url: String,
    val contentDescription: String,
    val isSolscan: Boolean,
)
