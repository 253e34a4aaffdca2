package com.ixmerio.app.data

import com.ixmerio.app.wallet.backendCall
import com.ixmerio.app.wallet.backendHttp
import com.ixmerio.app.wallet.backendRequest
import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import com.ixmerio.app.wallet.validatedTransferBackend
import java.io.IOException
import java.math.BigDecimal

/**
 * The backend's view of a wallet on Solana devnet.
 */
class SolanaDevnetClient(baseUrl: String) {
    private val base = validatedTransferBackend(baseUrl, allowLoopbackHttp = true)
    private val http = backendHttp()

    suspend fun wallet(address: String): SolanaDevnetSnapshot {
        val canonical = requireNotNull(canonicalSolanaPublicKey(address)) { "Not a Solana address" }
        val answer = http.backendCall(backendRequest("$base/v1/devnet/wallets/$canonical"))
        if (answer.status != 200) throw IOException("Devnet wallet unavailable (${answer.status})")
        return SolanaDevnetSnapshot(answer.body.getString("walletAddress"), BigDecimal(answer.body.getString("balanceSol")))
    }
}
