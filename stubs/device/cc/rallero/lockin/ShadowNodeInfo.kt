// Part of the device stand-in: Robolectric holds no other app's window content, so this shadow
// answers the node look-ups that front() and guard() make on the window in front.
package cc.rallero.lockin

import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityNodeInfo

@Implements(AccessibilityNodeInfo::class)
class ShadowNodeInfo : ShadowAccessibilityNodeInfo() {
    @RealObject private lateinit var node: AccessibilityNodeInfo

    private fun all(n: AccessibilityNodeInfo = node): List<AccessibilityNodeInfo> =
        listOf(n) + (0 until n.childCount).flatMap { all(n.getChild(it)) }

    @Implementation
    fun findAccessibilityNodeInfosByViewId(id: String) = all().filter { it.viewIdResourceName == id }

    @Implementation
    fun findAccessibilityNodeInfosByText(text: String) =
        all().filter { it.text?.contains(text, ignoreCase = true) == true }
}
