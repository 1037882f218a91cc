/*
 * Checks a lock out from both sides: the cover screen's clock, buttons and stop password, and the
 * service, which keeps the lock out going while other apps come to the front. Locks are started
 * through /api/lock. The tests then watch the activities started, the overlays added to the window
 * manager, the service's global actions, toasts and notifications.
 */
package cc.rallero.lockin

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LockOutTest : LockInTest() {
    /**
     * Buttons and EditTexts are TextViews too, so their texts are included, in layout order.
     */
    private fun texts(v: View) = Device.all(v).filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
    private fun overlays() = Device.windows(app)
    private fun coverStarted() = waitFor(10) {
        shadowOf(app).peekNextStartedActivity()?.component?.className == CoverActivity::class.java.name }

    @Test fun coverTakesPressesAndThePassword() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(400, call("/api/lock", """{"minutes": ""}""").first)
        assertEquals(200, call("/api/lock", """{"minutes": 5, "password": "pw"}""").first)
        assertTrue(coverStarted())
        // Starting a lock out makes the open MainActivity ask for the notification permission.
        assertEquals(MainActivity.POST_NOTIFICATIONS, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        val cover = Robolectric.buildActivity(CoverActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Runs the looper for 1 s of real time so the cover draws and its clock ticks.
        waitFor(1) { false }
        val root = cover.window.decorView
        // Five minutes show as 5:00, or as 4:5x once a few seconds have passed.
        assertTrue(texts(root)[0], texts(root)[0].matches(Regex("4:5\\d|5:00")))
        val service = Device.serviceOn(app)
        Device.all(root).filterIsInstance<Button>().first { it.text == "Lock the screen" }.performClick()
        waitFor(1) { false }
        // The service was connected first, because the lock press acts through it.
        assertEquals(listOf(GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).globalActionsPerformed)

        val password = Device.all(root).filterIsInstance<EditText>().first()
        val stop = Device.all(root).filterIsInstance<Button>().first { it.text == "End lock out" }
        password.setText("wrong"); stop.performClick()
        // A wrong password leaves the cover open and shows this message.
        assertTrue(waitFor(2) { "That's not the stop password." in texts(root) })
        assertFalse(cover.isFinishing)
        password.setText("pw"); stop.performClick()
        assertTrue(waitFor(2) { cover.isFinishing })
        // The right password ends the lock and posts one notification.
        assertFalse(Bridge.locked)
        val over = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals("Lock out over", over.single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test fun serviceKeepsTheLockOut() {
        val service = Device.serviceOn(app)
        call("/api/lock", """{"minutes": 5}""")
        // The cover's screen never shows here: the stand-in goes up 3 s after it is due.
        assertFalse(waitFor(2) { overlays().isNotEmpty() })
        assertTrue(coverStarted()); shadowOf(app).clearNextStartedActivities()
        Device.front(service, "com.example.game")
        assertTrue(coverStarted())
        // The overlay comes within 5 s and holds a way back to the cover.
        assertTrue(waitFor(5) { overlays().any { "Open the Lock out screen" in texts(it) } })

        // A settings window showing Lock In's name is sent HOME, with a toast.
        Device.front(service, "com.android.settings", text = "Lock In")
        assertEquals(GLOBAL_ACTION_HOME, shadowOf(service).globalActionsPerformed.last())
        assertEquals("Lock In's own settings stay shut while it's locked.", ShadowToast.getTextOfLatestToast())

        Device.front(service, "com.android.dialer")
        // On the dialer only a one-line note shows. The two spaces come before the time left,
        // 4:xx, since under a minute has passed.
        assertTrue(waitFor(3) { overlays().any { it is TextView && it.text.startsWith("Lock out  4:") } })
        Device.front(service, "com.example.game")
        assertTrue(waitFor(3) { overlays().none { it is TextView } })
    }
}
