/*
 * Carries a launched token's ticker and a link that may be null.
 */
package com.ixmerio.app.screens

data class TokenLaunchConfirmationPresentation(
    val ticker: String,
    val tokenLink: String?
)
