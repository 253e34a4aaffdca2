package com.ixmerio.app.screens

import android.content.Context
import java.math.BigDecimal
import java.security.MessageDigest
import org.json.JSONObject

/**
 * The SPCXX holding an earlier debug preview left on the device, per user, in private shared
 * preferences: the tokens and the USD spent on them. The preview reads it and clears it on reset.
 */
internal object PreviewSpcxxHoldingStore {
    private const val PREFERENCES = "eleven-preview-spcxx-v1"

    @Synchronized
    fun read(context: Context, userId: String): PreviewSpcxxPosition? {
        val raw = preferences(context).getString(key(userId), null) ?: return null
        // A value that cannot be read back counts as no holding.
        return runCatching {
            JSONObject(raw).let { PreviewSpcxxPosition(BigDecimal(it.getString("tokens")), BigDecimal(it.getString("spentUsd"))) }
        }.getOrNull()
    }

    @Synchronized
    fun clear(context: Context, userId: String): Boolean = preferences(context).edit().remove(key(userId)).commit()

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private fun key(userId: String): String = MessageDigest.getInstance("SHA-256")
        .digest(userId.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
