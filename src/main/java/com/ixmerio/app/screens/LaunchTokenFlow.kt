package com.ixmerio.app.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

private val LaunchTokenDraftSaver = listSaver<LaunchTokenDraft, String>({ saveLaunchTokenDraft(it) }, LaunchTokenDraftRestorer)

/**
 * The token launch wizard: the draft, the shown validation message and the step are kept across
 * recreation; the run state comes from the host, which [onAction] asks to create, retry or edit.
 */
@Composable
internal fun LaunchTokenFlow(
    executionState: LaunchTokenExecutionState,
    onAction: (LaunchTokenAction) -> Unit,
    onClose: () -> Unit,
) {
    val draftState = rememberSaveable(stateSaver = LaunchTokenDraftSaver) { mutableStateOf(LaunchTokenDraft()) }
    val validationMessageState = rememberSaveable { mutableStateOf<String?>(null) }
    val stepOrdinalState = rememberSaveable { mutableStateOf(0) }
    val keyboard = LocalSoftwareKeyboardController.current
    val step = LaunchTokenStep.entries[stepOrdinalState.value]
    // The form can be left or changed unless a launch is under way.
    val isEditing = executionState.phase !in setOf(
        LaunchTokenExecutionPhase.PREPARING,
        LaunchTokenExecutionPhase.SIGNING,
        LaunchTokenExecutionPhase.CONFIRMING,
    )
    val close = remember(executionState, onAction, onClose) { LaunchTokenFlowClose(executionState, onAction, onClose) }
    BackHandler(
        onBack = LaunchTokenFlowGoBack(executionState, step, onAction, keyboard, validationMessageState, stepOrdinalState, close)
    )
    val content = LaunchTokenFlowBoxContent(
        executionState, isEditing, step, onAction, close, draftState, validationMessageState, keyboard, stepOrdinalState,
    )
    BoxWithConstraints(Modifier.fillMaxSize()) { content(this) }
}
