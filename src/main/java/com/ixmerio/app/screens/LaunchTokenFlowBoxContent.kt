/*
 * Renders a multi-step token launch flow as a function object that is passed in as the content of
 * a constraint-aware box. It draws a header, then a middle area chosen by the execution phase and
 * the current step, then a footer chosen by the phase. The draft, the validation message and the
 * step ordinal live in MutableState holders owned by the caller. This code reads them and writes
 * them back, so edits and step changes show up wherever those holders are observed. Phase, editing
 * flag and step arrive as plain constructor values, so a change to them is seen only through a new
 * instance. Launch, retry and return-to-edit requests go out through onAction, and leaving the
 * first step goes through onClose.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.ixmerio.app.ui.rd

/**
 * Implementing the composable function type lets an instance stand where a BoxWithConstraints
 * content lambda is expected. invoke then receives the scope whose maxHeight drives the compact
 * layout.
 */
internal class LaunchTokenFlowBoxContent(
    private val executionState: LaunchTokenExecutionState,
    private val isEditing: Boolean,
    private val step: LaunchTokenStep,
    private val onAction: (LaunchTokenAction) -> Unit,
    private val onClose: () -> Unit,
    private val draftState: MutableState<LaunchTokenDraft>,
    private val validationMessageState: MutableState<String?>,
    private val keyboard: SoftwareKeyboardController?,
    private val stepOrdinalState: MutableState<Int>
) : @Composable (BoxWithConstraintsScope) -> Unit {

    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
        // Compact is true when the box is shorter than rd(700f). It shrinks the top spacer from
        // rd(32f) to rd(14f) and is handed to the image and confirmed steps.
        val compact = boxScope.maxHeight < rd(700f)
        // These three in-flight phases swap the scrollable form for a centered waiting panel. The
        // footer below gives the same three phases a do-nothing primary action.
        val waitingForLaunch =
            executionState.phase in setOf(
                LaunchTokenExecutionPhase.PREPARING,
                LaunchTokenExecutionPhase.SIGNING,
                LaunchTokenExecutionPhase.CONFIRMING
            )
        Column(
            modifier = Modifier.fillMaxSize().imePadding()
        ) {
            // The header is editable in editing mode and also after a failure, so the user can get
            // back to the form from a failed launch.
            LaunchFlowHeader(
                title = launchFlowTitle(executionState.phase),
                editable = isEditing || executionState.phase == LaunchTokenExecutionPhase.FAILED,
                onBack = remember(
                    executionState,
                    step,
                    onAction,
                    onClose
                ) {
                    {
                        // The order of checks matters here. A failed launch returns to editing
                        // whatever the step is. Otherwise the first step closes the flow, and any
                        // later step moves to previousLaunchTokenStep. The remember keys include
                        // executionState and step, so the lambda is rebuilt when either changes
                        // and never acts on an old phase or step.
                        if (executionState.phase == LaunchTokenExecutionPhase.FAILED) {
                            onAction(LaunchTokenAction.Edit)
                        } else if (step == LaunchTokenStep.IMAGE) {
                            onClose()
                        } else {
                            changeStep(
                                keyboard = keyboard,
                                validationMessageState = validationMessageState,
                                stepOrdinalState = stepOrdinalState,
                                step = previousLaunchTokenStep(step)
                            )
                        }
                    }
                },
                onEdit = remember(executionState, onAction, onClose) {
                    {
                        // After a failure, the header's edit action re-enters editing. In every
                        // other phase it closes the flow.
                        if (executionState.phase == LaunchTokenExecutionPhase.FAILED) {
                            onAction(LaunchTokenAction.Edit)
                        } else {
                            onClose()
                        }
                    }
                }
            )
            // weight(1f) makes the panel fill the height left between the header and the footer,
            // so the footer stays at the bottom.
            if (waitingForLaunch) {
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = rd(24f)),
                    contentAlignment = Alignment.Center
                ) {
                    // A phase message from the execution state replaces the default detail text.
                    // When it is null, each phase falls back to its own fixed text.
                    val message = executionState.message
                    when (executionState.phase) {
                        LaunchTokenExecutionPhase.PREPARING -> {
                            LaunchWaitingStep(
                                title = "Preparing launch",
                                detail = message ?: "Building your Solana transaction."
                            )
                        }

                        LaunchTokenExecutionPhase.SIGNING -> {
                            LaunchWaitingStep(
                                title = "Approve in Lanvira",
                                detail = message ?: "Review and approve the transaction."
                            )
                        }

                        LaunchTokenExecutionPhase.CONFIRMING -> {
                            LaunchWaitingStep(
                                title = "Confirming launch",
                                detail = message ?: "Waiting for Solana confirmation."
                            )
                        }

                        else -> {
                        }
                    }
                }
            } else {
                // Every phase outside the three in-flight ones gets this scrollable column. Its
                // weight(1f) gives it the leftover height, so a long form scrolls instead of
                // pushing the footer off screen.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = rd(24f)),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(rd(if (compact) 14f else 32f)))
                    // The in-flight phases are drawn by the waiting panel above, so here they draw
                    // nothing.
                    when (executionState.phase) {
                        LaunchTokenExecutionPhase.PREPARING,
                        LaunchTokenExecutionPhase.SIGNING,
                        LaunchTokenExecutionPhase.CONFIRMING -> {
                        }

                        LaunchTokenExecutionPhase.EDITING -> {
                            when (step) {
                                // The image step's callback receives only the new image value as a
                                // String, not a whole draft.
                                LaunchTokenStep.IMAGE -> {
                                    // The image step changes only the draft's image through copy;
                                    // the other steps replace the whole draft.
                                    LaunchImageStep(
                                        draft = draftState.value,
                                        onDraftChange = remember(draftState, validationMessageState) {
                                            { value: String ->
                                                draftState.value = draftState.value.copy(imageUri = value)
                                                // Each edit clears the validation message, so an
                                                // error from the last advance attempt disappears as
                                                // soon as the user changes a field. The four steps
                                                // below do the same.
                                                validationMessageState.value = null
                                                Unit
                                            }
                                        },
                                        validationMessage = validationMessageState.value,
                                        compact = compact
                                    )
                                }

                                // The remember keys are the state holders themselves, so this
                                // callback stays the same object across recompositions for as long
                                // as those holders do.
                                LaunchTokenStep.IDENTITY -> {
                                    LaunchIdentityStep(
                                        draft = draftState.value,
                                        onDraftChange = remember(draftState, validationMessageState) {
                                            { draft: LaunchTokenDraft ->
                                                draftState.value = draft
                                                validationMessageState.value = null
                                                Unit
                                            }
                                        },
                                        validationMessage = validationMessageState.value
                                    )
                                }

                                LaunchTokenStep.DESCRIPTION -> {
                                    LaunchDescriptionStep(
                                        draft = draftState.value,
                                        onDraftChange = remember(draftState, validationMessageState) {
                                            { draft: LaunchTokenDraft ->
                                                draftState.value = draft
                                                validationMessageState.value = null
                                                Unit
                                            }
                                        },
                                        validationMessage = validationMessageState.value
                                    )
                                }

                                LaunchTokenStep.DETAILS -> {
                                    LaunchDetailsStep(
                                        draft = draftState.value,
                                        onDraftChange = remember(draftState, validationMessageState) {
                                            { draft: LaunchTokenDraft ->
                                                draftState.value = draft
                                                validationMessageState.value = null
                                                Unit
                                            }
                                        },
                                        validationMessage = validationMessageState.value
                                    )
                                }

                                LaunchTokenStep.DBC -> {
                                    LaunchDbcStep(
                                        draft = draftState.value,
                                        onDraftChange = remember(draftState, validationMessageState) {
                                            { draft: LaunchTokenDraft ->
                                                draftState.value = draft
                                                validationMessageState.value = null
                                                Unit
                                            }
                                        },
                                        validationMessage = validationMessageState.value
                                    )
                                }
                            }
                        }

                        // Once confirmed, the draft is still read from draftState, so the values
                        // that were submitted are shown beside the confirmation data.
                        LaunchTokenExecutionPhase.CONFIRMED -> {
                            LaunchConfirmedStep(
                                draft = draftState.value,
                                confirmed = executionState.confirmed,
                                compact = compact
                            )
                        }

                        // If the failure carries no message, a fixed text is used. Its edit action
                        // sends the same Edit that the header sends in this phase.
                        LaunchTokenExecutionPhase.FAILED -> {
                            LaunchFailedStep(
                                message = executionState.message ?: "The launch could not be completed. Your form values are still here.",
                                onEdit = remember(onAction) { { onAction(LaunchTokenAction.Edit) } }
                            )
                        }
                    }
                    // The bottom spacer keeps the last form field from sitting flush against the
                    // footer.
                    Spacer(
                        modifier = Modifier.height(rd(24f))
                    )
                }
            }
            // The footer is chosen by phase alone. The in-flight phases pass an empty onPrimary,
            // so taps during preparing, signing or confirming do nothing.
            when (executionState.phase) {
                LaunchTokenExecutionPhase.PREPARING -> {
                    LaunchExecutionFooter(
                        primaryLabel = "Preparing…",
                        status = "Preparing token launch",
                        failed = false,
                        onPrimary = {}
                    )
                }

                LaunchTokenExecutionPhase.SIGNING -> {
                    LaunchExecutionFooter(
                        primaryLabel = "Waiting for wallet…",
                        status = "Waiting for wallet approval",
                        failed = false,
                        onPrimary = {}
                    )
                }

                LaunchTokenExecutionPhase.CONFIRMING -> {
                    LaunchExecutionFooter(
                        primaryLabel = "Confirming…",
                        status = "Confirming token launch on Solana Mainnet",
                        failed = false,
                        onPrimary = {}
                    )
                }

                LaunchTokenExecutionPhase.EDITING -> {
                    // Enablement is recomputed on every recomposition from the step and the
                    // current draft value, so typing can toggle the button at once.
                    val enabled = launchTokenFooterEnabled(
                        step = step,
                        draft = draftState.value
                    )
                    // Because step is a key, the lambda is rebuilt on each step change. Without
                    // it, the DBC check would test an old step and could validate the wrong fields
                    // or skip the launch.
                    val onAdvance = remember(step, draftState, validationMessageState, keyboard, onAction, stepOrdinalState) {
                        {
                            // The last step validates the whole draft; earlier steps only their own fields.
                            val issue =
                                if (step == LaunchTokenStep.DBC) launchTokenDraftValidationMessage(
                                    draftState.value
                                ) else launchTokenValidationMessage(step, draftState.value)
                            // A failing check only sets the message and leaves the step as it is.
                            // The message clears on the next edit or step change.
                            if (issue != null) {
                                validationMessageState.value = issue
                            } else {
                                // For example, on DETAILS with valid fields the flow moves to
                                // nextLaunchTokenStep. On DBC with a valid full draft, the
                                // keyboard is hidden and Create is sent with the current draft.
                                // Any phase change after that arrives from the caller as a new
                                // executionState.
                                if (step == LaunchTokenStep.DBC) {
                                    keyboard?.hide()
                                    onAction(
                                        LaunchTokenAction.Create(draftState.value)
                                    )
                                } else {
                                    changeStep(
                                        keyboard = keyboard,
                                        validationMessageState = validationMessageState,
                                        stepOrdinalState = stepOrdinalState,
                                        step = nextLaunchTokenStep(step)
                                    )
                                }
                            }
                        }
                    }
                    LaunchFlowFooter(
                        step = step,
                        enabled = enabled,
                        onNext = onAdvance
                    )
                }

                // Confirmed shows no footer, so the weighted column above takes the full remaining
                // height.
                LaunchTokenExecutionPhase.CONFIRMED -> {
                }

                LaunchTokenExecutionPhase.FAILED -> {
                    // The failed footer sends Retry, which is a different action from the Edit
                    // sent by the header and the failure panel.
                    LaunchExecutionFooter(
                        primaryLabel = "Try again",
                        status = "Retry token launch preparation",
                        failed = true,
                        onPrimary = remember(onAction) {
                            { onAction(LaunchTokenAction.Retry) }
                        }
                    )
                }
            }
        }
    }

    // Moves the flow to another step and clears any pending validation message.
    private fun changeStep(
        keyboard: SoftwareKeyboardController?,
        validationMessageState: MutableState<String?>,
        stepOrdinalState: MutableState<Int>,
        step: LaunchTokenStep
    ) {
        // Hiding the keyboard keeps it from staying open over a step whose fields differ.
        keyboard?.hide()
        // Clearing the message keeps an error from the old step from showing on the new one.
        validationMessageState.value = null
        // The step is stored as its enum ordinal, so reordering LaunchTokenStep entries changes
        // which step a stored number means.
        stepOrdinalState.value = step.ordinal
    }
}
