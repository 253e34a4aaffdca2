package com.ixmerio.app.screens

import com.ixmerio.app.wallet.isCanonicalSolanaSignature

/** The Solscan page of a transaction, or null when the signature is not a canonical one. */
fun purchaseHistorySolscanUrl(signature: String): String? =
    signature.takeIf(::isCanonicalSolanaSignature)?.let { "https://solscan.io/tx/$it" }
