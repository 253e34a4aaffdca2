package com.ixmerio.app.wallet

/**
 * The backend refused to prepare a transfer; the message can be shown to the user.
 */
class TransferPreparationException(val userMessage: String) : Exception(userMessage)
