/*
 * Checks blocking from start to finish. Entries go to the backend's /api/block, the service is
 * connected through Device.serviceOn, and windows come to the front through Device.front. The test
 * then reads the activity the app starts and the global actions the service performed. It also
 * checks the dashboard's count of the app in front, that the list survives a new start, and the
 * block window's links.
 */
package cc.rallero.lockin

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.chaquo.python.Python
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class BlockTest : LockInTest() {
    /**
     * Waits up to 10 s for a started activity, then takes it off the queue, so each call gets only
     * the next window.
     */
    private fun blockWindow() = waitFor(10) { shadowOf(app).peekNextStartedActivity() != null }
        .let { shadowOf(app).nextStartedActivity }

    @Test fun blocksListedAppsAndSitesButNotEssentialOnes() {
        // A name of only a space is refused with 400.
        assertEquals(400, call("/api/block", """{"kind": "app", "name": " "}""").first)
        for (entry in listOf("app" to "Game", "site" to "https://www.example.com/", "app" to Device.LAUNCHER))
            assertEquals(200, call("/api/block", """{"kind": "${entry.first}", "name": "${entry.second}"}""").first)
        val service = Device.serviceOn(app)

        // The entry "Game" catches the package com.example.game: the app is sent HOME and the
        // window is told "game".
        Device.front(service, "com.example.game")
        val game = blockWindow()
        assertEquals(listOf(GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        assertEquals(BlockActivity::class.java.name, game.component!!.className)
        assertEquals("game", game.getStringExtra("from"))

        Device.front(service, "com.android.chrome", url = "news.example.com/today")
        assertEquals("news.example.com", blockWindow().getStringExtra("from"))

        Device.front(service, Device.LAUNCHER)
        // The launcher was listed too, yet nothing starts within 3 s.
        assertFalse(waitFor(3) { shadowOf(app).peekNextStartedActivity() != null })
    }

    @Test fun dashboardCountsTheFrontAppAndTheListIsKept() {
        call("/api/block", """{"kind": "site", "name": "example.com"}""")
        Device.front(Device.serviceOn(app), "com.example.notes")
        assertTrue(waitFor(10) {
            JSONObject(call("/api/state").second).getJSONArray("today").optJSONArray(0)?.getString(0) == "notes" })
        // A new start reads the list back from the data folder.
        Python.getInstance().getModule("android_main").callAttr("start", File(app.filesDir, "data").path,
            File(app.filesDir, "lockin/app").path, File(app.filesDir, "lockin/pages").path)
        // Asked right after start returns, so the entry shown is the one read back from the data
        // folder.
        assertEquals("example.com", JSONObject(call("/api/state").second).getJSONArray("block").getJSONObject(0).getString("name"))
    }

    @Test fun blockWindowLinks() {
        fun open(from: String) = Robolectric.buildActivity(BlockActivity::class.java,
            Intent(app, BlockActivity::class.java).putExtra("from", from)).setup().get()
        fun web(window: BlockActivity) = window.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // Hands the page's WebViewClient a main-frame GET with a gesture, as a tap would; true
        // means the app took the link instead of the WebView loading it.
        fun tap(window: BlockActivity, url: String): Boolean {
            val web = web(window)
            return shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            })
        }
        val window = open("a b&c")
        // "a b&c" is encoded into the query as a%20b%26c, so the & can't split the from value.
        assertEquals("http://127.0.0.1:47613/ui/blocked.html?from=a%20b%26c", shadowOf(web(window)).lastLoadedUrl)
        assertTrue(tap(window, "http://127.0.0.1:47613/ui/settings.html"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(window.isFinishing)

        val other = open("example.com")
        // An outside link is taken as well, and it too closes the window.
        assertTrue(tap(other, "https://example.com/"))
        assertTrue(other.isFinishing)
    }
}
