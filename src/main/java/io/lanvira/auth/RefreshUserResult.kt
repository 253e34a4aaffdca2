/*
 * Pairs a refreshed internal user with an identity token that may be null.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.InternalLanviraUser

internal data class RefreshUserResult(
    val user: InternalLanviraUser,
    val identityToken: String?,
)
