/*
 * Keeps a debug-only preview of a launched token in private SharedPreferences, with one entry per
 * "userId|walletAddress" key. In release builds, or when the owner fails validation, every public
 * method returns null or false and leaves storage untouched. save encodes a draft into one string
 * that read decodes. remove deletes one owner's entry, and removeForUser deletes every wallet
 * entry under a user id.
 */
package com.ixmerio.app.tokenlaunch

import android.content.Context
import com.ixmerio.app.BuildConfig
import com.ixmerio.app.screens.LaunchTokenDraft
import com.ixmerio.app.screens.isTokenLaunchUiPreview
import com.ixmerio.app.wallet.canonicalSolanaPublicKey

object TokenLaunchUiPreviewStore {
    private const val PREFERENCES = "eleven-token-launch-ui-wallet-v2"

    fun read(
        context: Context,
        userId: String,
        walletAddress: String,
    ): StoredTokenLaunchUiPreview? {
        // A missing key gives null here, and so does any stored string that
        // decodeTokenLaunchUiPreview rejects.
        if (!BuildConfig.DEBUG || !validOwner(userId, walletAddress)) return null
        val raw = context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(ownerKey(userId, walletAddress), null)
            ?: return null
        return decodeTokenLaunchUiPreview(raw)
    }

    fun save(
        context: Context,
        userId: String,
        walletAddress: String,
        draft: LaunchTokenDraft,
        mintAddress: String,
    ): Boolean {
        // Besides the owner check, save only accepts drafts whose symbol passes
        // isTokenLaunchUiPreview.
        if (!BuildConfig.DEBUG ||
            !validOwner(userId, walletAddress) ||
            !isTokenLaunchUiPreview(draft.symbol)
        ) {
            return false
        }
        val imageUri = draft.imageUri
        // An image is kept only if it can still be read later. Otherwise the whole save is
        // refused, rather than storing the preview without the image.
        if (imageUri != null && !hasDurableReadAccess(context, imageUri)) {
            return false
        }
        // The stored symbol is always "CHTMS", whatever the draft holds. A null encoding aborts
        // the save with false.
        val encoded = encodeTokenLaunchUiPreview(
            StoredTokenLaunchUiPreview(
                name = draft.name,
                symbol = "CHTMS",
                mintAddress = mintAddress,
                imageUri = imageUri,
                description = draft.description,
                xHandle = draft.xHandle,
                telegramHandle = draft.telegramHandle,
                websiteUrl = draft.websiteUrl,
                totalSupply = draft.totalSupply,
                feeBps = draft.feeBps,
                migrationThresholdSol = draft.migrationThresholdSol,
                supplyOnMigrationPercent = draft.supplyOnMigrationPercent,
                curvePreset = draft.curvePreset,
                initialMarketCapSol = draft.initialMarketCapSol,
                graduationMarketCapSol = draft.graduationMarketCapSol,
                launchProtectionEnabled = draft.launchProtectionEnabled,
                vestCreatorTokens = draft.vestCreatorTokens,
                vestedSupplyPercent = draft.vestedSupplyPercent,
                vestingDurationMonths = draft.vestingDurationMonths,
                vestingFrequency = draft.vestingFrequency,
            ),
        ) ?: return false
        // commit writes synchronously and reports success, so the Boolean returned reflects the
        // actual write.
        return context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(ownerKey(userId, walletAddress), encoded)
            .commit()
    }

    /**
     * Short-circuit evaluation means preferences are opened only for a debug build with a valid
     * owner.
     */
    fun remove(
        context: Context,
        userId: String,
        walletAddress: String,
    ): Boolean = BuildConfig.DEBUG &&
        validOwner(userId, walletAddress) &&
        context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(ownerKey(userId, walletAddress))
            .commit()

    fun removeForUser(
        context: Context,
        userId: String,
    ): Boolean {
        if (!BuildConfig.DEBUG || !validUserId(userId)) return false
        val preferences = context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The separator in the prefix keeps user "u1" from matching "u10|...". The remainder must
        // also equal its canonical public-key form, so only real wallet entries are removed.
        val prefix = "$userId|"
        val ownedKeys = preferences.all.keys.filter { key ->
            key.startsWith(prefix) &&
                canonicalSolanaPublicKey(key.substring(prefix.length)) == key.substring(prefix.length)
        }
        // Having nothing to delete counts as success, so no editor is opened.
        if (ownedKeys.isEmpty()) return true
        val editor = preferences.edit()
        ownedKeys.forEach(editor::remove)
        return editor.commit()
    }

    private fun validOwner(
        userId: String,
        walletAddress: String,
    ): Boolean = validUserId(userId) && canonicalSolanaPublicKey(walletAddress) == walletAddress

    /**
     * An empty or blank id fails, as does a 257-character id or one containing a newline.
     */
    private fun validUserId(userId: String): Boolean =
        userId.isNotBlank() && userId.length <= 256 && userId.all { !it.isISOControl() }

    private fun ownerKey(
        userId: String,
        walletAddress: String,
    ): String = "$userId|$walletAddress"

    private fun hasDurableReadAccess(
        context: Context,
        imageUri: String,
    ): Boolean {
        // A URI that is not in canonical form is rejected before any permission lookup.
        if (!isCanonicalTokenLaunchUiPreviewImageUri(imageUri)) return false
        // The artwork store is consulted first. Failing that, a persisted read grant whose URI
        // string matches exactly also counts.
        if (TokenLaunchArtworkStore.hasDurableAccess(context, imageUri)) return true
        // Any exception while reading persisted permissions is treated as no access.
        val granted = runCatching {
            context.applicationContext
                .contentResolver
                .persistedUriPermissions
                .any { permission -> permission.isReadPermission && permission.uri.toString() == imageUri }
        }.getOrDefault(false)
        return granted
    }
}
