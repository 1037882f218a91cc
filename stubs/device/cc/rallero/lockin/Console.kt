// The device stand-in's console, the README's start: runs Lock In under Robolectric as a phone
// would, with real time on the main looper. It opens the screens the app starts, closes those that
// finish, prints what a person would see, and takes the person's part from standard input.
package cc.rallero.lockin

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class Console {
    private val app get() = RuntimeEnvironment.getApplication()
    private val input = LinkedBlockingQueue<String>()
    private val screens = mutableListOf<ActivityController<out Activity>>()   // the top one last
    private var foreground = false   // whether Lock In's top screen is the window in front
    private var service: LockService? = null
    private val printed = HashMap<String, String>()
    private var actions = 0
    private var toasts = 0
    private val launch get() = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    @Test fun run() {
        Device.setUp(app)
        Thread { generateSequence(::readLine).forEach(input::put); input.put("quit") }
            .apply { isDaemon = true }.start()
        println("Lock In runs. The web UI is served at http://127.0.0.1:47613/ui/settings.html once " +
            "the backend is up.\nCommands: service on|stopped|off, front <package> [address], back, " +
            "dashboard, open, press <button>, password <text>, settings, quit")
        app.startActivity(launch)
        var last = System.currentTimeMillis()
        while (true) {
            val line = input.poll(100, TimeUnit.MILLISECONDS)?.trim()
            if (line == "quit") return
            try { if (!line.isNullOrEmpty()) command(line) } catch (e: Exception) { println("! $e") }
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            follow()
        }
    }

    private fun command(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        when (word) {
            "service" -> when (rest) {
                "on" -> { service = Device.serviceOn(app); top()?.let { Device.front(service!!, app.packageName) } }
                "stopped" -> service?.let { Device.serviceStopped(it); service = null }
                "off" -> { service?.let { Device.serviceStopped(it) }; service = null; Device.switch(app, "") }
                else -> println("? service on, stopped or off")
            }
            "front" -> { hide(); front(rest.substringBefore(' '), rest.substringAfter(' ', "").ifEmpty { null }) }
            "settings" -> { hide(); front("com.android.settings", text = "Lock In") }
            "back" -> top()?.takeIf { foreground }?.get()?.onBackPressed()
            "dashboard" -> app.startActivity(Intent(app, MainActivity::class.java)
                .putExtra(MainActivity.VIEW, "dashboard").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "open" -> app.startActivity(launch)
            "press" -> (views().filterIsInstance<Button>().firstOrNull { it.text.toString() == rest }
                ?: return println("? no button \"$rest\"")).performClick()
            "password" -> {
                val cover = screens.lastOrNull { it.get() is CoverActivity }?.get() ?: return println("? no cover")
                val stop = JSONObject(Bridge.cover ?: "{}").optString("stop", "End lock out")
                Device.all(cover.window.decorView).filterIsInstance<EditText>().first().setText(rest)
                Device.all(cover.window.decorView).filterIsInstance<Button>().first { it.text.toString() == stop }.performClick()
            }
            else -> println("? $line")
        }
    }

    /** Another app's window covers Lock In's screen. */
    private fun hide() {
        if (foreground) top()?.pause()?.stop()
        foreground = false
    }

    private fun front(pkg: String, url: String? = null, text: String? = null) {
        println("front: $pkg" + (url?.let { " at $it" } ?: ""))
        service?.let { Device.front(it, pkg, url, text) }
    }

    private fun top() = screens.lastOrNull()

    /** What the system does after the app's own work: screens, HOME, the screen lock. */
    private fun follow() {
        service?.let { s ->
            val done = shadowOf(s as AccessibilityService).globalActionsPerformed
            done.drop(actions).forEach {
                if (it == AccessibilityService.GLOBAL_ACTION_HOME) { hide(); front(Device.LAUNCHER) }
                if (it == AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN) println("the screen locks")
            }
            actions = done.size
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // On Android this intent opens the system's permission dialog. The console drops it,
            // so no grant or denial comes back to the screen.
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue   // printed as "asks"
            val name = intent.component?.className
            val open = screens.firstOrNull { it.get().javaClass.name == name && !it.get().isFinishing }
            hide()   // every screen below the top one is stopped
            when {
                // The screens are single-task: one already open takes the intent and comes up.
                open != null -> { screens.remove(open); screens.add(open); open.newIntent(intent).restart().resume() }
                name != null && name.startsWith(app.packageName) -> {
                    @Suppress("UNCHECKED_CAST")
                    screens.add(Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent)
                        .create().start().resume().visible())
                    println("screen: ${name.substringAfterLast('.')}")
                }
                intent.hasCategory(Intent.CATEGORY_HOME) -> { front(Device.LAUNCHER); continue }
                else -> { println("opens: ${intent.action} ${intent.data ?: ""}"); continue }
            }
            foreground = true
            service?.let { Device.front(it, app.packageName) }
        }
        screens.filter { it.get().isFinishing }.forEach {
            val wasFront = it === top() && foreground
            if (wasFront) { it.pause().stop(); foreground = false }
            it.destroy(); screens.remove(it)
            println("closed: ${it.get().javaClass.simpleName}")
            if (wasFront) top()?.let { next ->
                next.restart().resume(); foreground = true
                service?.let { s -> Device.front(s, app.packageName) }
            }
        }
        report()
    }

    private fun report() {
        val shown = top()?.takeIf { foreground }?.get()
        val web = shown?.let { Device.all(it.window.decorView).filterIsInstance<WebView>().firstOrNull() }
        show("page", web?.let { shadowOf(it).lastLoadedUrl })
        if (shown is MainActivity) {
            val card = ((shown.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!
                .getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup)
            show("card", if (card.visibility == View.VISIBLE) (card.getChildAt(0) as TextView).text.toString() else "gone")
            if (shadowOf(shown).lastRequestedPermission != null) show("asks", shadowOf(shown).lastRequestedPermission.requestedPermissions.joinToString())
        }
        // The cover's texts and buttons, without the clock so that it is printed on changes.
        show("cover", (shown as? CoverActivity)?.let { texts(it.window.decorView).drop(1).joinToString(" | ") })
        val overlays = Device.windows(app).filter {
            (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
        }
        show("overlay", overlays.firstOrNull { it is ViewGroup }?.let { texts(it).drop(1).joinToString(" | ") })
        show("note", overlays.firstOrNull { it !is ViewGroup }?.let { (it as TextView).text.toString() })
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount(); println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val notes = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        show("notifications", notes.joinToString { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}" }.ifEmpty { null })
    }

    private fun show(what: String, now: String?) {
        if ((printed[what] ?: "") == (now ?: "")) return
        printed[what] = now ?: ""
        println("$what: " + (now ?: "gone"))
    }

    private fun views() = (top()?.takeIf { foreground }?.get()?.let { Device.all(it.window.decorView) } ?: emptyList()) +
        Device.windows(app).flatMap { Device.all(it) }

    private fun texts(v: View) = Device.all(v).filter { it.visibility == View.VISIBLE && it is TextView && it !is EditText }
        .map { (it as TextView).text.toString() }.filter { it.isNotEmpty() }
}
