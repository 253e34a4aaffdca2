package com.ixmerio.app

import android.app.Activity
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowLooper

/** The activity's Compose semantics, read from its view tree, for tests without a Compose rule. */
internal fun Activity.composeNodes(): List<SemanticsNode> = window.decorView.composeNodes()

/**
 * The Compose semantics under a window's view (an activity's or a dialog's), measured and laid out
 * first as a drawn frame would (a lazy list composes its rows then).
 */
@OptIn(ExperimentalComposeUiApi::class)
internal fun View.composeNodes(): List<SemanticsNode> {
    fun rootOf(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { rootOf(group.getChildAt(it)) } }
    val nodes = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        nodes += node
        node.children.forEach(::walk)
    }
    // Compose lays out when it draws, which a test window never does: lay out what changed first.
    val root = requireNotNull(rootOf(this)).also { it.measureAndLayoutForTest() }
    walk(root.semanticsOwner.rootSemanticsNode)
    return nodes
}

internal fun Activity.described(description: String): SemanticsNode? = composeNodes()
    .firstOrNull { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

internal fun Activity.shows(text: String): Boolean = composeNodes()
    .any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

internal val SemanticsNode.isSelected: Boolean get() = config.getOrNull(SemanticsProperties.Selected) == true

internal fun SemanticsNode.click() {
    requireNotNull(config.getOrNull(SemanticsActions.OnClick)?.action).invoke()
    settle()
}

/**
 * Runs the main looper for [millis], half a second unless told. Compose's main dispatcher is one
 * per JVM: a dispatch or frame it had posted when the last test's looper was reset never runs, and
 * it would post no other, so it is first pointed at this test's choreographer with nothing marked
 * as posted, and given a dispatch that posts anew what it holds. Snapshot changes are sent here too.
 */
internal fun settle(millis: Long = 500) {
    Snapshot.sendApplyNotifications()
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    synchronized(ReflectionHelpers.getField<Any>(dispatcher, "lock")) {
        ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    }
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
}
