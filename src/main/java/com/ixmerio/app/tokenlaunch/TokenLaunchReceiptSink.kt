/*
 * A functional callback that saves a confirmed receipt, reports success, and may throw
 * JSONException.
 */
package com.ixmerio.app.tokenlaunch

import org.json.JSONException

fun interface TokenLaunchReceiptSink {
    @Throws(JSONException::class)
    fun save(receipt: ConfirmedTokenLaunchReceipt): Boolean
}
