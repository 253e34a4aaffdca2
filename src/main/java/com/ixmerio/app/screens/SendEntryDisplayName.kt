package com.ixmerio.app.screens

import com.ixmerio.app.wallet.WalletNetwork

// Label selector for the send entry's network choices.
internal val sendEntryNetworkLabel: (WalletNetwork) -> String = WalletNetwork::displayName
