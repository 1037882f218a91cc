package cc.rallero.lockin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The block window. It shows the Blocked page served by the local backend;
 * navigating to settings opens the main activity, and leaving 127.0.0.1 closes it.
 */
class BlockActivity : Activity() {
    private lateinit var web: WebView
    private val main = Handler(Looper.getMainLooper())

    companion object {
        @Volatile var from: String = ""   // "from" extra of the launching intent; "" if absent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = MainActivity.PAGE
        window.navigationBarColor = MainActivity.PAGE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        web = WebView(this).apply { setBackgroundColor(MainActivity.PAGE) }
        MainActivity.prepare(web)
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val uri = req.url
                // The settings link opens the main activity in place of this window.
                if (uri.host == "127.0.0.1" && uri.path?.endsWith("settings.html") == true) {
                    startActivity(Intent(this@BlockActivity, MainActivity::class.java))
                    finish(); return true
                }
                if (uri.host == "127.0.0.1") return false   // local pages stay in the WebView
                finish()
                return true
            }
            // Retry the page load a moment later when the main frame fails to load.
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // The local backend may not be listening yet; every main-frame failure schedules
                // another load until the window finishes.
                if (req.isForMainFrame && !isFinishing) main.postDelayed({ load() }, 700)
            }
        }
        setContentView(web)
        from = intent.getStringExtra("from") ?: ""
        load()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // from is set before load() because load reads it to build the URL.
        from = intent.getStringExtra("from") ?: ""
        load()
    }

    private fun load() {
        // Uri.encode keeps from a single query value, e.g. "a b&c" becomes "a%20b%26c".
        web.loadUrl("http://127.0.0.1:47613/ui/blocked.html?from=" + Uri.encode(from))
    }

    // Tell the bridge whether the block window is in front.
    override fun onResume() { super.onResume(); Bridge.blockShowing = true }
    override fun onPause() { super.onPause(); Bridge.blockShowing = false }

    // Close the window as soon as it is no longer visible, and drop a pending retry.
    override fun onStop() {
        super.onStop()
        finish()
        main.removeCallbacksAndMessages(null)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // back just goes to the home screen
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }
}
