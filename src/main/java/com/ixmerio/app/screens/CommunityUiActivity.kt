/*
 * One activity record; amountUsd defaults to null, so callers may omit it.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal

data class CommunityUiActivity(
    val id: String,
    val kind: CommunityUiActivityKind,
    val mintAddress: String,
    val symbol: String,
    val occurredAtMillis: Long,
    val amountUsd: BigDecimal? = null
)
