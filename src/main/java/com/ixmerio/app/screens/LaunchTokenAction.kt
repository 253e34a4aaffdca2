package com.ixmerio.app.screens

/** What the launch wizard asks of its host: submit a draft, resubmit after a failure, or edit again. */
internal sealed interface LaunchTokenAction {
    data class Create(val draft: LaunchTokenDraft) : LaunchTokenAction
    data object Retry : LaunchTokenAction
    data object Edit : LaunchTokenAction
}
