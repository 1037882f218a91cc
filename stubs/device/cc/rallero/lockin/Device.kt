// Part of the device stand-in: what the phone's system does around Lock In, done on Robolectric
// for the console start and the tests: the home app, the Accessibility switch, windows in front.
package cc.rallero.lockin

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

object Device {
    const val LAUNCHER = "com.android.launcher3"
    val HOME: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    /** A home app is installed, so the service finds the launcher. */
    fun setUp(app: Application) {
        shadowOf(app.packageManager).addResolveInfoForIntent(HOME, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = LAUNCHER; name = "$LAUNCHER.Home" }
        })
    }

    /** The person switches Lock In on in Accessibility, and the system connects its service. */
    fun serviceOn(app: Application): LockService {
        switch(app, "${app.packageName}/.LockService")
        val service = Robolectric.setupService(LockService::class.java)
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        return service
    }

    /** The system stops the service; the setting still names it unless it is switched off. */
    fun serviceStopped(service: LockService) { service.onUnbind(null); service.onDestroy() }

    fun switch(app: Application, services: String) {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services)
    }

    /** The window of `pkg` comes to the front: Chrome's shows `url` in its address bar, and a
     *  settings app may show `text` (Lock In's own page shows its name). */
    fun front(service: AccessibilityService, pkg: String, url: String? = null, text: String? = null) {
        val root = AccessibilityNodeInfo.obtain().apply { packageName = pkg }
        url?.let { root.addChild(pkg, "url_bar", it) }
        text?.let { root.addChild(pkg, "title", it) }
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            .apply { packageName = pkg })
    }

    /** The windows on the screen: the screens' and the service's overlays. */
    fun windows(app: Application): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /** A view and all the views inside it. */
    fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun AccessibilityNodeInfo.addChild(pkg: String, id: String, text: String) =
        shadowOf(this).addChild(AccessibilityNodeInfo.obtain().also {
            it.packageName = pkg; it.viewIdResourceName = "$pkg:id/$id"; it.text = text
        })
}
