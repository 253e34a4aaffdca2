package com.ixmerio.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** The activity's Compose semantics, read from its view tree, for tests without a Compose rule. */
internal fun Activity.composeNodes(): List<SemanticsNode> {
    fun rootOf(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { rootOf(group.getChildAt(it)) } }
    val nodes = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        nodes += node
        node.children.forEach(::walk)
    }
    walk(requireNotNull(rootOf(window.decorView)).semanticsOwner.rootSemanticsNode)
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
 * Lets the app run for half a second of the main looper's time. Compose sends its snapshot changes
 * from a loop started once per process, which a looper reset between tests can leave stuck: send
 * them here too, so state changed off the UI recomposes in every test.
 */
internal fun settle() {
    Snapshot.sendApplyNotifications()
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
}
