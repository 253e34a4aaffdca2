/*
 * Keeps one user's Live Chat view in a StateFlow by polling the backend and applying posts, joins
 * and deletions. watch starts a session for a user and calls refresh on a fixed interval until
 * cancelled, while send, join and deleteMine act on the same session. Every write to activeUserId,
 * cursor, deletionVersion or the state happens under one Mutex, and most operations skip their
 * state update when the given user is no longer the active one. Backend failures in refresh, send
 * and join are recorded in the state's error field rather than thrown, while deleteMine lets them
 * propagate.
 */
package com.ixmerio.app.data

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.text.Regex

const val SPXTR_CHAT_ROOM = "spxtr"
private const val MAX_CHAT_PAGE = 50
private const val MAX_CHAT_MESSAGES = 200
private const val MAX_RESPONSE_BYTES = 64 * 1024
internal val NUMERIC_CURSOR = Regex("""(?:0|[1-9][0-9]{0,14})""")

internal class CommunityChatRepository(
    private val backend: CommunityChatBackend,
    private val pollIntervalMillis: Long = 2_500L,
) {
    // The poll interval must lie between 500 ms and 60 s inclusive, or construction fails with
    // IllegalArgumentException.
    init {
        require(pollIntervalMillis in 500L..60_000L)
    }

    // Guards the three session fields and every state write; Mutex is not reentrant, so code
    // holding it must not call another locked method here.
    private val lock = Mutex()
    private val mutableState = MutableStateFlow(CommunityChatState())
    // The user whose session is live, or null when there is none; methods compare it with their
    // userId to drop results for an ended or replaced session.
    private var activeUserId: String? = null
    // The nextCursor of the last accepted page, passed to history as the after argument; null
    // means fetch from the start.
    private var cursor: String? = null
    // The deletionVersion of the last accepted page; null means there is no baseline, so the next
    // page is accepted without a version comparison.
    private var deletionVersion: Long? = null
    val state: StateFlow<CommunityChatState> = mutableState.asStateFlow()

    // Runs one session for userId until the calling coroutine is cancelled, so it is launched and
    // later cancelled rather than awaited. A later watch for another user takes over, and this
    // loop's refresh calls then return without effect.
    suspend fun watch(userId: String) {
        require(userId.isNotBlank())
        lock.withLock {
            activeUserId = userId
            cursor = null
            deletionVersion = null
            mutableState.value = CommunityChatState(loading = true)
        }
        try {
            while (coroutineContext.isActive) {
                refresh(userId)
                delay(pollIntervalMillis)
            }
        } finally {
            // NonCancellable lets the cleanup acquire the mutex although the coroutine is already
            // cancelled; the user check keeps a newer session for another user from being wiped.
            withContext(NonCancellable) {
                lock.withLock {
                    if (activeUserId == userId) {
                        cursor = null
                        activeUserId = null
                        deletionVersion = null
                        mutableState.value = CommunityChatState()
                    }
                }
            }
        }
    }

    // Returns true only when the backend accepted the post and the entry was merged into messages.
    // The mutex stays held across backend.post, so concurrent sends and refreshes wait for it.
    suspend fun send(userId: String, text: String): Boolean = lock.withLock {
        if (activeUserId != userId || mutableState.value.sending) return@withLock false
        // canPost comes from the last refreshed page or from join; when it is false, no backend
        // call is made.
        if (!mutableState.value.canPost) {
            mutableState.value = mutableState.value.copy(
                error = CommunityChatException(
                    CommunityChatFailure.JOIN_REQUIRED,
                    "Reconnect to Live Chat and try again.",
                ),
            )
            return@withLock false
        }
        mutableState.value = mutableState.value.copy(sending = true, error = null)
        try {
            val posted = backend.post(userId, text)
            mutableState.value = mutableState.value.copy(
                messages = merge(mutableState.value.messages, listOf(posted)),
                sending = false,
            )
            true
        } catch (cancelled: CancellationException) {
            mutableState.value = mutableState.value.copy(sending = false)
            throw cancelled
        } catch (requirement: CommunityChatException) {
            mutableState.value = mutableState.value.copy(
                sending = false,
                canPost = requirement.failure != CommunityChatFailure.JOIN_REQUIRED &&
                    mutableState.value.canPost,
                error = requirement,
            )
            false
        } catch (_: Exception) {
            mutableState.value = mutableState.value.copy(
                sending = false,
                error = CommunityChatException(
                    CommunityChatFailure.SERVICE_UNAVAILABLE,
                    "Live Chat is unavailable. Try sending again.",
                ),
            )
            false
        }
    }

    // Joins first only when the current state says posting is not allowed. state.value is read
    // outside the lock, and join and send each lock separately, so send still returns false if the
    // user stopped being active in between.
    suspend fun sendAfterJoining(userId: String, text: String): Boolean {
        if (!state.value.canPost && !join(userId)) return false
        return send(userId, text)
    }

    // Calls the backend whether or not userId is active and returns its answer; canPost and error
    // change only for the active user.
    suspend fun join(userId: String): Boolean = lock.withLock {
        try {
            val available = backend.join(userId)
            if (activeUserId == userId) {
                mutableState.value = mutableState.value.copy(canPost = available, error = null)
            }
            available
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (requirement: CommunityChatException) {
            if (activeUserId == userId) {
                mutableState.value = mutableState.value.copy(error = requirement)
            }
            false
        } catch (_: Exception) {
            if (activeUserId == userId) {
                mutableState.value = mutableState.value.copy(
                    error = CommunityChatException(
                        CommunityChatFailure.SERVICE_UNAVAILABLE,
                        "Could not join Live Chat. Try again.",
                    ),
                )
            }
            false
        }
    }

    // Returns the count the backend reports; backend exceptions reach the caller with the state
    // unchanged. For the active user, clearing cursor and deletionVersion makes the next refresh
    // reload from the start without a version check, and canPost stays false until a refresh or
    // join sets it.
    suspend fun deleteMine(userId: String): Int = lock.withLock {
        require(userId.isNotBlank())
        val removed = backend.deleteMine(userId)
        if (activeUserId == userId) {
            cursor = null
            deletionVersion = null
            mutableState.value = mutableState.value.copy(
                messages = mutableState.value.messages.filterNot { it.isMine },
                canPost = false,
                error = null,
            )
        }
        removed
    }

    // Fetches at most four pages per call, going on only while each page has 50 or more entries.
    internal suspend fun refresh(userId: String) {
        lock.withLock {
            if (activeUserId != userId) return@withLock
            try {
                repeat(4) {
                    var after = cursor
                    var page = backend.history(userId, after)
                    val knownDeletionVersion = deletionVersion
                    // A changed deletion version invalidates the loaded history, so reload from the start.
                    if (knownDeletionVersion != null && page.deletionVersion != knownDeletionVersion) {
                        cursor = null
                        deletionVersion = null
                        after = null
                        mutableState.value = mutableState.value.copy(
                            messages = emptyList(),
                            loading = true,
                            canPost = false,
                        )
                        page = backend.history(userId)
                    }
                    // A non-empty page must move the cursor forward: with after = 120, a
                    // nextCursor of 120 or less is rejected as INVALID_RESPONSE. A cursor that is
                    // not numeric makes toLong throw, which becomes SERVICE_UNAVAILABLE. After a
                    // reload, after is null, so the check is skipped.
                    if (after != null && page.messages.isNotEmpty() &&
                        page.nextCursor.toLong() <= after.toLong()
                    ) {
                        throw CommunityChatException(
                            CommunityChatFailure.INVALID_RESPONSE,
                            "Live Chat could not be updated. Try again shortly.",
                        )
                    }
                    // Stored only after the page passes the checks above, so a rejected page
                    // leaves the previous cursor for the next poll to retry.
                    cursor = page.nextCursor
                    deletionVersion = page.deletionVersion
                    mutableState.value = mutableState.value.copy(
                        messages = merge(mutableState.value.messages, page.messages),
                        loading = false,
                        canPost = page.canPost,
                        error = null,
                    )
                    // A page shorter than 50 means the history is caught up; a full page leads to
                    // another fetch from the new cursor.
                    if (page.messages.size < 50) return@withLock
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (requirement: CommunityChatException) {
                // Failures keep whatever messages and cursor are in place; the next poll from
                // watch tries again.
                mutableState.value = mutableState.value.copy(loading = false, error = requirement)
            } catch (_: Exception) {
                mutableState.value = mutableState.value.copy(
                    loading = false,
                    error = CommunityChatException(
                        CommunityChatFailure.SERVICE_UNAVAILABLE,
                        "Live Chat is unavailable. Reconnecting…",
                    ),
                )
            }
        }
    }

    // Unions both lists by id, with an incoming entry replacing an existing one of the same id. It
    // then sorts by the numeric id and keeps the newest 200. For example, existing ids 1 to 200
    // plus incoming 201 yields 2 to 201. Ids that do not parse as Long make toLong throw.
    private fun merge(
        existing: List<CommunityChatEntry>,
        incoming: List<CommunityChatEntry>,
    ): List<CommunityChatEntry> = (existing + incoming)
        .associateBy { it.id }
        .values
        .sortedBy { it.id.toLong() }
        .takeLast(200)
}
