/*
 * Checks MainActivity's layout: a frame whose first child is the WebView and whose second is the
 * set-up card. The tests read the URL the WebView loaded and watch the card follow the
 * Accessibility setting and the service.
 */
package cc.rallero.lockin

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MainActivityTest : LockInTest() {
    private val settings = "http://127.0.0.1:47613/ui/settings.html"
    private fun dashboard() = Intent(app, MainActivity::class.java).putExtra(MainActivity.VIEW, "dashboard")
    private fun frame(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private fun url(a: MainActivity) = shadowOf(frame(a).getChildAt(0) as WebView).lastLoadedUrl

    @Test fun loadsTheSettingsPageOrTheDashboard() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(settings, url(main.get()))
        main.newIntent(dashboard())
        // The dashboard is the settings page with the fragment #dashboard, whether it comes by new
        // intent or at creation.
        assertEquals("$settings#dashboard", url(main.get()))
        assertEquals("$settings#dashboard", url(Robolectric.buildActivity(MainActivity::class.java, dashboard()).setup().get()))
    }

    @Test fun setUpCardFollowsTheService() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The card's heading is child 0 and its button is child 2.
        val card = frame(main).getChildAt(1) as ViewGroup
        val head = card.getChildAt(0) as TextView
        assertEquals("One thing to turn on", head.text)
        (card.getChildAt(2) as Button).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)

        Device.switch(app, "${app.packageName}/.LockService")
        // Switching the setting on without a running service changes the heading within 1 s but
        // keeps the card.
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals("Switched on, but not running", head.text)
        assertEquals(View.VISIBLE, card.visibility)

        Device.serviceOn(app)
        shadowOf(main.mainLooper).idle()
        // It hides once the service connects.
        assertEquals(View.GONE, card.visibility)
    }
}
