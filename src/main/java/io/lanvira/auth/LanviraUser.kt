package io.lanvira.auth

import io.lanvira.wallet.walletApi.WalletApiPayload
import kotlinx.serialization.serializer

/**
 * Generates an authorization signature for [payload], resolving the payload serializer from the
 * reified type [T].
 */
suspend inline fun <reified T> LanviraUser.generateAuthorizationSignature(
    payload: WalletApiPayload<T>,
): Result<String> =
    generateAuthorizationSignature(payload, WalletApiPayload.serializer(serializer<T>()))
