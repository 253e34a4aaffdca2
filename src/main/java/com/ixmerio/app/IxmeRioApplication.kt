package com.ixmerio.app

import android.app.Application
import com.ixmerio.app.wallet.TransferAccessTokenProvider
import com.ixmerio.app.wallet.WalletTransferBackend

/**
 * The manifest's application: holds the app-wide parts that activities reach through
 * `application as IxmeRioApplication`.
 */
class IxmeRioApplication : Application() {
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
}
