package net.ralvimex.scorpioplayer2027

import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.ComposeHostView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import net.ralvimex.scorpioplayer2027.launcher.Device
import org.junit.Assert.fail

/** Test helpers over the device: find Compose nodes by their text and tap them as a user would. */
fun Device.host(): ComposeHostView = findView(decor) { it is ComposeHostView } as? ComposeHostView ?: error("no Compose host view")

fun findView(v: View, match: (View) -> Boolean): View? {
    if (match(v)) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) findView(v.getChildAt(i), match)?.let { return it }
    return null
}

fun Device.nodes(): List<SemanticsNode> {
    val out = ArrayList<SemanticsNode>()
    fun walk(n: SemanticsNode) { out.add(n); n.children.forEach(::walk) }
    host().scene?.semanticsOwners?.forEach { walk(it.unmergedRootSemanticsNode) }
    return out
}

private fun SemanticsNode.words(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

fun Device.texts(): List<String> = nodes().flatMap { it.words() }

fun Device.node(text: String): SemanticsNode? = nodes().firstOrNull { n -> n.words().any { it.contains(text) } }

/** Pumps until a node with [text] shows, or fails after [ms] of device time. */
fun Device.waitFor(text: String, ms: Long = 8000): SemanticsNode {
    val end = android.os.SystemClock.uptimeMillis() + ms
    while (android.os.SystemClock.uptimeMillis() < end) { node(text)?.let { return it }; pump(100) }
    fail("'$text' not shown; on screen: ${texts()}"); error("")
}

fun Device.tapText(text: String) {
    val b = waitFor(text).boundsInRoot
    val loc = IntArray(2).also { host().getLocationInWindow(it) }
    tap(loc[0] + b.center.x, loc[1] + b.center.y)
}
