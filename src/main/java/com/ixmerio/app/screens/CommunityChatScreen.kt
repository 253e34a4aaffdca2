/*
 * Renders a full-screen chat room for one token: a header with the token art and symbol, an
 * optional status strip, then either an empty-state panel or a scrolling message list, and finally
 * either a composer or a prompt to buy. CommunityChatScreen holds the draft, a local in-flight
 * flag and the scroll bookkeeping, all keyed on the token name and symbol, so switching tokens
 * resets them. A send starts from either the keyboard action or the Send button and goes through
 * sendMessage, which launches the caller's suspend onSend. On success it clears the draft and
 * raises a flag that the scroll effect consumes to jump to the newest message. In debug builds of
 * one room, a fixed list of seeded messages is shown above the real ones, which shifts every list
 * index by that list's size.
 */
package com.ixmerio.app.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.sp
import com.ixmerio.app.BuildConfig
import com.ixmerio.app.ui.LocalReferenceFont
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.app.ui.rs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Seeded conversation shown only when showChristmasStarters is true. Its ids share one LazyColumn
 * key space with live message ids, and Compose rejects duplicate keys, so these ids must never
 * collide with real ones.
 */
private val CHRISTMAS_CHAT_STARTERS = listOf(
    CommunityChatMessage("christmas-starter-1", "@snowcap", "Okay, who put the candy-cane sweater on the token? 🎄", 0L, false),
    CommunityChatMessage("christmas-starter-2", "@mintcocoa", "I saw the artwork and immediately wanted hot chocolate 😂", 0L, false),
    CommunityChatMessage("christmas-starter-3", "@pineglow", "The name is Christmas and the ticker is CHTMS. I love it.", 0L, false),
    CommunityChatMessage("christmas-starter-4", "@sleighbell", "Can we get this pattern on an actual sweater?", 0L, false),
    CommunityChatMessage("christmas-starter-5", "@snowcap", "Only if we all wear it for the holiday photo.", 0L, false),
    CommunityChatMessage("christmas-starter-6", "@wintermint", "I'm in. Who's making the playlist?", 0L, false),
    CommunityChatMessage("christmas-starter-7", "@gingerbyte", "I volunteer. Expect one Mariah song and several terrible remixes.", 0L, false),
    CommunityChatMessage("christmas-starter-8", "@wintermint", "Perfect. I'll bring the cocoa ☕", 0L, false),
)

/**
 * Chat screen for one token room. chatReady defaults to canPost, so the "Connecting" state appears
 * only when a caller passes a separate readiness value. onSend reports whether the message was
 * accepted, and only a true result clears the draft.
 */
@Composable
internal fun CommunityChatScreen(
    tokenName: String,
    symbol: String,
    artworkUri: String?,
    messages: List<CommunityChatMessage>,
    canPost: Boolean,
    onClose: () -> Unit,
    onSend: suspend (String) -> Boolean,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    error: String? = null,
    sending: Boolean = false,
    chatReady: Boolean = canPost,
    onRetry: () -> Unit = {},
    isSpxtrRoom: Boolean = false,
    avatarVariant: Int = 0,
) {
    // System back does the same as the header's back button.
    BackHandler(onBack = onClose)
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Set once the scroll effect has run for this token, so only the first run does the initial
    // positioning.
    var hasPositionedInitially by remember(tokenName, symbol) { mutableStateOf(false) }
    // Records whether the previous effect run saw any message not marked isMine, so the first
    // arrival of someone else's message can pull the list down.
    var hadOtherLiveMessages by remember(tokenName, symbol) { mutableStateOf(false) }
    // Raised by sendMessage after a successful send. Because it is a key of the effect, raising it
    // re-runs the effect, which forces a scroll and then lowers it.
    var pendingScrollAfterSend by remember(tokenName, symbol) { mutableStateOf(false) }
    // Saveable so a half-typed message survives recreation, and keyed per token so each room
    // starts with its own draft.
    var draft by rememberSaveable(tokenName, symbol) { mutableStateOf("") }
    // Local in-flight flag, separate from the caller's sending. It blocks a second send in the gap
    // before the caller updates sending.
    var sendingMessage by remember(tokenName, symbol) { mutableStateOf(false) }
    val trimmedDraft = draft.trim()
    // Example: a draft of "  hi " trims to "hi" and enables sending, while a draft of only spaces
    // trims to empty and disables it.
    val canSend = canPost && !sending && !sendingMessage && trimmedDraft.isNotEmpty()
    val showChristmasStarters = isSpxtrRoom && BuildConfig.DEBUG
    // Used as an effect key so the effect re-runs when a message is appended or the last one
    // changes, not on every recomposition.
    val lastMessageId = messages.lastOrNull()?.id

    // Keeps the list pinned to the newest message when appropriate. It runs on a new last message,
    // a token change, a starter toggle or a post-send request.
    LaunchedEffect(lastMessageId, tokenName, symbol, showChristmasStarters, pendingScrollAfterSend) {
        // Index of the last row in the LazyColumn, counting the seeded rows placed first. Example:
        // 3 real messages plus 8 starters gives 2 + 8 = 10. With no messages and no starters it is
        // -1, and nothing scrolls.
        val lastIndex = messages.lastIndex + if (showChristmasStarters) CHRISTMAS_CHAT_STARTERS.size else 0
        val hasLiveMessages = messages.any { !it.isMine }
        when {
            // With starters shown, the first positioning goes to the top so the seeded
            // conversation reads from its start.
            !hasPositionedInitially && showChristmasStarters -> listState.scrollToItem(0)
            lastIndex >= 0 -> {
                // True when the last visible row is at least lastIndex - 1. Example: lastIndex 10
                // and row 9 visible counts as near, since only the just-appended row is off
                // screen. With nothing laid out, the index falls back to -1.
                val nearBottom = (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) >= lastIndex - 1
                // Follow the conversation unless the user has scrolled up to read older messages.
                if (pendingScrollAfterSend ||
                    (!hasPositionedInitially && !showChristmasStarters) ||
                    (!showChristmasStarters && !hadOtherLiveMessages && hasLiveMessages) ||
                    nearBottom
                ) {
                    // A suspending call. If a key changes mid-animation, this run is cancelled and
                    // the lines after it never execute.
                    listState.animateScrollToItem(lastIndex)
                }
            }
        }
        // Runs only after the scroll completes or is skipped. A run cancelled during the animation
        // leaves these flags untouched for the next run.
        hasPositionedInitially = true
        hadOtherLiveMessages = hasLiveMessages
        // Lowering the flag is itself a key change, so the effect runs once more with the flag
        // false.
        if (pendingScrollAfterSend) pendingScrollAfterSend = false
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(WalletStyle.background)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CommunityChatHeader(
            tokenName = tokenName,
            symbol = symbol,
            artworkUri = artworkUri,
            useBrandArt = showChristmasStarters,
            onClose = onClose,
        )

        // The status strip appears only above a visible list. With nothing to list, the centered
        // empty state carries the same information.
        if ((messages.isNotEmpty() || showChristmasStarters) &&
            (loading || error != null || (canPost && !chatReady))
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = rd(22f), vertical = rd(8f)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RefText(
                    text = when {
                        // Order matters: an error wins over a pending connection, which wins over
                        // plain loading.
                        error != null -> "Other messages may be delayed"
                        canPost && !chatReady -> "Connecting to Live Chat…"
                        else -> "Updating chat…"
                    },
                    size = 13f,
                    color = WalletStyle.muted,
                    maxLines = 2,
                    modifier = Modifier.weight(1f),
                )
                // Retry is offered on an error, or on a stalled connection that is not currently
                // loading. While loading, it is hidden.
                if (error != null || (canPost && !chatReady && !loading)) {
                    ChatRetryButton(onRetry)
                }
            }
        }

        // Empty state. It is used only when there are no real messages and no seeded rows.
        if (messages.isEmpty() && !showChristmasStarters) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = rd(28f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // An error outranks loading, so a failed load shows the error text and Retry
                    // rather than "Loading chat…".
                    when {
                        error != null -> {
                            RefText(
                                text = "Other messages may be delayed",
                                size = 19f,
                                color = WalletStyle.white,
                                weight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(rd(8f)))
                            RefText(
                                text = error,
                                size = 14f,
                                color = WalletStyle.muted,
                                maxLines = 3,
                            )
                            Spacer(Modifier.height(rd(14f)))
                            ChatRetryButton(onRetry)
                        }
                        loading -> RefText(
                            text = "Loading chat…",
                            size = 16f,
                            color = WalletStyle.muted,
                        )
                        else -> {
                            RefText(
                                text = "No messages yet",
                                size = 19f,
                                color = WalletStyle.white,
                                weight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(rd(8f)))
                            RefText(
                                text = if (canPost) "Start the conversation." else "Messages will appear here.",
                                size = 14f,
                                color = WalletStyle.muted,
                                maxLines = 2,
                            )
                        }
                    }
                }
            }
        } else {
            // Message list. Its state is shared with the scroll effect, which reads
            // visibleItemsInfo from it.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(
                    start = rd(22f),
                    top = rd(20f),
                    end = rd(22f),
                    bottom = rd(20f),
                ),
                verticalArrangement = Arrangement.spacedBy(rd(22f)),
            ) {
                // Starters are emitted before real messages, which is why lastIndex adds their
                // count.
                if (showChristmasStarters) {
                    itemsIndexed(
                        items = CHRISTMAS_CHAT_STARTERS,
                        key = { _, message -> message.id },
                    ) { _, message ->
                        CommunityChatUserRow(
                            message = message,
                            avatarVariant = avatarVariant,
                        )
                    }
                }
                // Items are keyed by message id, so rows keep their identity as new messages
                // arrive. Own messages render as user rows with the user's avatar variant, and all
                // others as CommunityChatRow.
                itemsIndexed(
                    items = messages,
                    key = { _, message -> message.id },
                ) { _, message ->
                    if (message.isMine) {
                        CommunityChatUserRow(
                            message = message,
                            avatarVariant = avatarVariant,
                        )
                    } else {
                        CommunityChatRow(
                            name = message.author,
                            text = message.body,
                        )
                    }
                }
            }
        }

        // The composer is shown only to users allowed to post. Otherwise a static prompt takes its
        // place.
        if (canPost) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(WalletStyle.background)
                    .padding(start = rd(20f), top = rd(10f), end = rd(20f), bottom = rd(16f)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                // The input caps text at 500 characters, counted before trimming, so longer pastes
                // are cut rather than rejected. It is read-only while a send is in flight, so
                // edits cannot be wiped by the draft clearing that follows. The IME Send action is
                // always wired, so sendMessage's own guard is what stops an empty or in-flight
                // send from the keyboard.
                BasicTextField(
                    value = draft,
                    onValueChange = { draft = it.take(500) },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = rd(50f))
                        .clip(RoundedCornerShape(rd(25f)))
                        .background(WalletStyle.panel)
                        .padding(horizontal = rd(18f), vertical = rd(14f))
                        .semantics { contentDescription = "Write a chat message" },
                    enabled = true,
                    readOnly = sending || sendingMessage,
                    textStyle = TextStyle(
                        color = WalletStyle.white,
                        fontSize = rs(16f),
                        fontFamily = LocalReferenceFont.current,
                        lineHeight = rs(20f),
                    ),
                    cursorBrush = SolidColor(WalletStyle.white),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Send,
                    ),
                    keyboardActions = KeyboardActions(
                        onSend = {
                            sendMessage(
                                canSend = canSend && !sendingMessage,
                                trimmedDraft = trimmedDraft,
                                scope = scope,
                                onSendingChange = { sendingMessage = it },
                                onSend = onSend,
                                onPendingScrollAfterSendChange = { pendingScrollAfterSend = it },
                                onDraftChange = { draft = it },
                            )
                        },
                    ),
                    minLines = 1,
                    maxLines = 4,
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The placeholder shows only for a truly empty draft. A draft of
                            // spaces hides it even though Send stays disabled.
                            if (draft.isEmpty()) {
                                RefText(
                                    text = "Write a message",
                                    size = 16f,
                                    color = WalletStyle.muted,
                                )
                            }
                            // The field is drawn after the placeholder so typed text sits on top.
                            innerTextField()
                        }
                    },
                )
                Spacer(Modifier.width(rd(10f)))
                // Send button. The click handler is attached only when canSend is true, so the
                // disabled pill neither responds nor shows a ripple.
                Box(
                    modifier = Modifier
                        .height(rd(50f))
                        .width(rd(66f))
                        .clip(CircleShape)
                        .background(if (canSend) WalletStyle.cream else WalletStyle.panel)
                        .then(
                            if (canSend) {
                                Modifier.clickable(
                                    role = Role.Button,
                                ) {
                                    // Sends the trimmedDraft value from the latest composition,
                                    // the same text that enabled the button.
                                    sendMessage(
                                        canSend = canSend && !sendingMessage,
                                        trimmedDraft = trimmedDraft,
                                        scope = scope,
                                        onSendingChange = { sendingMessage = it },
                                        onSend = onSend,
                                        onPendingScrollAfterSendChange = { pendingScrollAfterSend = it },
                                        onDraftChange = { draft = it },
                                    )
                                }
                            } else {
                                Modifier
                            },
                        )
                        .semantics { contentDescription = "Send message" },
                    contentAlignment = Alignment.Center,
                ) {
                    // The label shows "Sending" while either the caller's flag or the local flag
                    // is set.
                    RefText(
                        text = if (sending || sendingMessage) "Sending" else "Send",
                        size = 14f,
                        color = if (canSend) WalletStyle.ink else WalletStyle.muted,
                        weight = FontWeight.SemiBold,
                    )
                }
            }
        } else {
            // Read-only bar, the same size and padding as the composer, telling the user why they
            // cannot post.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = rd(20f), top = rd(10f), end = rd(20f), bottom = rd(16f))
                    .height(rd(52f))
                    .clip(RoundedCornerShape(rd(18f)))
                    .background(WalletStyle.panel),
                contentAlignment = Alignment.Center,
            ) {
                // Positional arguments here are the text, size, color and weight, in that order.
                RefText("Buy to send messages", 14f, WalletStyle.muted, FontWeight.Medium)
            }
        }
    }
}

/**
 * Header laid out in one Box with three aligned children: a "Live Chat" title at the start, the
 * token avatar and symbol in the center, and the back button at the end. The center column is
 * limited to 52% of the width so it does not run into the side elements. When useBrandArt is set,
 * the fixed ElevenBrandArt image and a generic description replace the token artwork.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CommunityChatHeader(
    tokenName: String,
    symbol: String,
    artworkUri: String?,
    useBrandArt: Boolean,
    onClose: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(rd(92f))
            .padding(start = rd(22f), top = rd(8f), end = rd(22f), bottom = rd(8f)),
        contentAlignment = Alignment.CenterEnd,
    ) {
        RefText(
            text = "Live Chat",
            size = 13f,
            color = WalletStyle.white,
            weight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.CenterStart),
        )

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.52f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val headerArtwork = if (useBrandArt) ElevenBrandArt else artworkUri
            val headerContentDescription = if (useBrandArt) "Token Avatar" else "$symbol Avatar"
            // A remote image is used for brand art, or when RemoteImageProvider.canLoad accepts
            // artworkUri. Otherwise TokenLogo draws a logo from the name and symbol.
            if (useBrandArt || RemoteImageProvider.canLoad(artworkUri)) {
                ReferenceRemoteImage(
                    uri = headerArtwork,
                    size = rd(44f),
                    contentDescription = headerContentDescription,
                    modifier = Modifier
                        .border(rd(1f), AppColors.dashedBorder, CircleShape)
                        .padding(rd(2f)),
                    plainImage = true,
                )
            } else {
                TokenLogo(tokenName, symbol, rd(44f), 0.38f)
            }
            Spacer(Modifier.height(rd(1f)))
            // The symbol is shown uppercased with a dollar prefix. Example: "abc" becomes "$ABC".
            RefText(
                text = "$" + symbol.uppercase(),
                size = 21f,
                color = WalletStyle.white,
                weight = FontWeight.Normal,
                letterSpacing = rs(-0.42f).value.sp,
                maxLines = 1,
            )
        }

        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.spacedBy(rd(10f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackReferenceButton(
                size = rd(42f),
                contentDescription = "Back",
                onClick = onClose,
            )
        }
    }
}

/**
 * Pill-shaped retry control, shared by the status strip and the error empty state.
 */
@Composable
private fun ChatRetryButton(onRetry: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(WalletStyle.panel)
            .clickable(role = Role.Button, onClick = onRetry)
            .padding(horizontal = rd(12f), vertical = rd(7f))
            .semantics { contentDescription = "Retry loading chat messages" },
        contentAlignment = Alignment.Center,
    ) {
        RefText(
            text = "Retry",
            size = 12.5f,
            color = WalletStyle.white,
            weight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Starts one send. The sending flag is raised synchronously, before the coroutine launches, so the
 * next composition already disables input and the button. The draft is cleared only when onSend
 * reports success.
 */
private fun sendMessage(
    canSend: Boolean,
    trimmedDraft: String,
    scope: CoroutineScope,
    onSendingChange: (Boolean) -> Unit,
    onSend: suspend (String) -> Boolean,
    onPendingScrollAfterSendChange: (Boolean) -> Unit,
    onDraftChange: (String) -> Unit,
) {
    // Returns without side effects when sending is not allowed, for example an empty trimmed draft
    // or a send already in flight.
    if (!canSend) return
    onSendingChange(true)
    scope.launch {
        val sent = onSend(trimmedDraft)
        onSendingChange(false)
        // A false result keeps the draft so the user can try again without retyping.
        if (sent) {
            // The scroll request is raised before the draft is cleared, so the effect sees it
            // alongside the newly appended message.
            onPendingScrollAfterSendChange(true)
            onDraftChange("")
        }
    }
}

/**
 * Row for other people's messages. It always uses ElevenAvatarVariant instead of a per-user
 * avatar.
 */
@Composable
fun CommunityChatRow(
    name: String,
    text: String,
    modifier: Modifier = Modifier,
) {
    ChatRow(
        name = name,
        text = text,
        avatarVariant = ElevenAvatarVariant,
        modifier = modifier,
    )
}

/**
 * Row for the user's own messages, also used for seeded starters. Only isMine messages get the
 * caller's avatar variant and a fallback avatar URI; others fall back to ElevenAvatarVariant with
 * no image.
 */
@Composable
private fun CommunityChatUserRow(
    message: CommunityChatMessage,
    avatarVariant: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val avatarImage = rememberProfileAvatarImage(
        imageUri = null,
        fallbackUri = if (message.isMine) "ixmerio://user-avatar/$avatarVariant" else null,
    )
    // A chat message names its author, not the author's wallet, so the avatar opens nothing.
    ChatRow(
        name = message.author,
        text = message.body,
        avatarVariant = if (message.isMine) avatarVariant else ElevenAvatarVariant,
        modifier = modifier,
        avatarImage = avatarImage,
        avatarContentDescription = message.author,
    )
}
