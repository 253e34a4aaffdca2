package com.ixmerio.app

import android.app.Application
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.sdk.Lanvira
import io.lanvira.sdk.LanviraConfig
import io.lanvira.sdk.LanviraImpl
import com.ixmerio.app.data.CommunityChatClient
import com.ixmerio.app.data.CommunityChatRepository
import com.ixmerio.app.data.CommunityTokenMintAccessTokenProvider
import com.ixmerio.app.data.CommunityTokenMintValidator
import com.ixmerio.app.wallet.TransferAccessTokenProvider
import com.ixmerio.app.wallet.WalletTransferBackend

/**
 * The manifest's application: holds the app-wide parts that activities reach through
 * `application as IxmeRioApplication`.
 */
class IxmeRioApplication : Application() {
    /**
     * The app's one sign-in and wallet SDK, made on first use (on the main thread, as it asks).
     */
    val lanvira: Lanvira by lazy {
        LanviraImpl(
            this,
            LanviraConfig(
                BuildConfig.LANVIRA_APP_ID,
                BuildConfig.LANVIRA_CLIENT_ID,
                if (BuildConfig.DEBUG) LanviraLogLevel.DEBUG else LanviraLogLevel.NONE,
            ),
        )
    }

    /**
     * The signed-in user's access tokens for the app backend. Until the sign-in controller
     * (auth.LanviraAuthController) is joined here there is no token, and the backend calls that
     * need one fail as signed out.
     */
    @Volatile
    var accessTokens: TransferAccessTokenProvider = TransferAccessTokenProvider { null }

    val transfers: WalletTransferBackend? by lazy {
        WalletTransferBackend(BuildConfig.MARKET_DATA_URL, { userId -> accessTokens.freshToken(userId) }, allowLoopbackHttp = true)
    }

    /** The community chat of the signed-in user, polled while a chat is open. */
    internal val communityChat: CommunityChatRepository by lazy {
        CommunityChatRepository(
            CommunityChatClient(BuildConfig.MARKET_DATA_URL, { userId -> accessTokens.freshToken(userId) }, allowLoopbackHttp = true),
        )
    }

    /** Checks that a scanned mint is a community token before it opens. */
    internal val communityMints: CommunityTokenMintValidator by lazy {
        CommunityTokenMintValidator(
            BuildConfig.MARKET_DATA_URL,
            object : CommunityTokenMintAccessTokenProvider {
                override suspend fun freshToken(expectedUserId: String) = accessTokens.freshToken(expectedUserId)
            },
            allowLoopbackHttp = true,
        )
    }
}
