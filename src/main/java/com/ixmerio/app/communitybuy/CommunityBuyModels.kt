/*
 * Declares the network name and program address constants for buys.
 */
package com.ixmerio.app.communitybuy

const val BUY_NETWORK = "SOLANA_MAINNET"
const val BUY_DBC_PROGRAM = "dbcij3LWUppWqq96dh6gJWwBifmcGfLSB5D4DuSMaqN"
