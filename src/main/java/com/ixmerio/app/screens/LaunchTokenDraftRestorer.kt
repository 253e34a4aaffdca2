package com.ixmerio.app.screens

// Restore half of the launch token draft saver: rebuilds a draft from its saved string list.
internal val LaunchTokenDraftRestorer: (List<String>) -> LaunchTokenDraft = ::restoreLaunchTokenDraft
