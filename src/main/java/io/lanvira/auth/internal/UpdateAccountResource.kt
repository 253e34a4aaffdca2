/*
 * Ktor typed route to an update endpoint beneath a runtime-supplied path prefix.
 */
package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("{updateAccountApiPath}/update")
internal class UpdateAccountResource(
    val updateAccountApiPath: String,
)
