package cc.rallero.lockin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** The Lock In settings screen: the local web UI full screen, with a set-up card
 *  over it while the accessibility service isn't running. */
class MainActivity : Activity() {

    private lateinit var web: WebView        // the local web UI
    private lateinit var setup: View         // "turn on" card, shown until the service runs
    private lateinit var cardHead: TextView  // the card's title
    private lateinit var cardText: TextView  // the card's explanation
    private var hidden = false
    private var loaded = false
    private var askedNotify = false
    private val main = Handler(Looper.getMainLooper())

    /** Re-checks the set-up card each second while the screen is showing. */
    private val watch = object : Runnable {
        override fun run() {
            showCard()
            // Reschedules itself; only the removeCallbacks in onPause stops the loop.
            main.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = PAGE
        window.navigationBarColor = PAGE
        // Dark status bar icons over the light page.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        web = WebView(this).apply {
            setBackgroundColor(PAGE)
            prepare(this)
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Only loopback pages stay in the WebView; returning false lets it load them
                    // itself.
                    if (request.url.host == "127.0.0.1") return false    // our own app
                    // If no app can open the link, the exception is dropped and the tap does
                    // nothing.
                    try { startActivity(Intent(Intent.ACTION_VIEW, request.url)) } catch (e: Exception) {}
                    return true                                              // outside links -> real browser
                }
                /** The local server may not be up yet, so a failed main-frame load
                 *  is retried shortly. */
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    if (request.isForMainFrame) {
                        loaded = false
                        // Retries every 700 ms for as long as the main frame fails, until the
                        // screen is destroyed. loaded stays false meanwhile, so onResume sends no
                        // focus event into an error page.
                        if (!isDestroyed) main.postDelayed({ load() }, 700)
                    }
                }

                override fun onPageFinished(view: WebView, url: String) {
                    loaded = true
                }
            }
        }

        val frame = FrameLayout(this).apply {
            setBackgroundColor(PAGE)
            addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            setup = setupCard()
            // The card takes its own height along the bottom edge.
            addView(setup, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.BOTTOM })
        }
        setContentView(frame)
        load()
    }

    /** "dashboard" opens straight to the dashboard; anything else lands on the settings. */
    private fun load() {
        // A null intent or a missing or different extra gives the plain settings page.
        val anchor = if (intent?.getStringExtra(VIEW) == "dashboard") "#dashboard" else ""
        web.loadUrl("http://127.0.0.1:47613/ui/settings.html$anchor")
    }

    /** A new "dashboard" intent while the screen is open jumps straight to the dashboard. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the new extra, so a later retry through load() uses the same anchor.
        setIntent(intent)
        if (intent.getStringExtra(VIEW) == "dashboard") web.loadUrl("http://127.0.0.1:47613/ui/settings.html#dashboard")
    }

    companion object {
        const val VIEW = "view"
        const val TURN_ON =
            "Lock In needs Android's Accessibility permission to see which app is in " +
            "front. Without it nothing is tracked or locked.\n\n" +
            "1. Press the button, find Lock In under Downloaded apps (or Installed " +
            "apps) and turn it on.\n" +
            "2. If Android says it's a restricted setting: open Settings, Apps, " +
            "Lock In, press the three dots at the top right, choose Allow restricted " +
            "settings, then come back and try again.\n\n" +
            "It reads the name of the app in front and Chrome's address, nothing else: " +
            "never what you type."
        /** The page's own warm background (#FBF8F5), used so there's no white flash. */
        val PAGE = Color.parseColor("#FBF8F5")

        /** WebView setup for the local pages: JavaScript and DOM storage on, and text
         *  zoom fixed at 100%. */
        fun prepare(web: WebView) {
            web.settings.javaScriptEnabled = true
            web.settings.domStorageEnabled = true
            web.settings.textZoom = 100
            web.webChromeClient = WebChromeClient()
            // The page never scrolls sideways; no edge glow past its margins.
            web.overScrollMode = View.OVER_SCROLL_NEVER
        }

        const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"
    }

    /** On Android 13+, asks once for the notification permission when the app wants
     *  to notify. */
    private fun askNotify() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions need no
        // prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (askedNotify || !Bridge.wantNotify) return
        if (checkSelfPermission(POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return
        // Set before asking, so each activity instance asks at most once, even if the user denies.
        askedNotify = true
        requestPermissions(arrayOf(POST_NOTIFICATIONS), 1)
    }

    override fun onResume() {
        super.onResume()
        Bridge.mainShowing = true
        // Posted to the main looper, so the card's views are only touched on the main thread.
        Bridge.onService = { main.post { showCard() } }
        // Removing first means repeated resumes never stack two one-second loops.
        main.removeCallbacks(watch)      // re-check the card each second until paused
        main.post(watch)
        Bridge.onWantNotify = { askNotify() }   // asks live too (e.g. app already open)
        askNotify()
        // Tell the web UI it got focus back so it can refresh its state.
        if (loaded) web.evaluateJavascript("window.dispatchEvent(new Event('focus'))", null)
    }
    override fun onPause() {
        super.onPause()
        Bridge.mainShowing = false
        // Requests made while paused set no prompt; the next onResume checks again.
        Bridge.onWantNotify = null
        Bridge.onService = null    // set again by onResume
        main.removeCallbacks(watch)
    }

    /** Whether the accessibility service is switched on in the system's list of
     *  enabled services. */
    private fun switchedOn(): Boolean {
        val enabled = try {
            Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        } catch (e: Exception) { "" }
        // The setting is a colon-separated list of "package/service" names, so any service of this
        // app counts. A null or unreadable setting becomes "", which splits to one empty entry and
        // matches nothing.
        return enabled.split(':').any { it.startsWith("$packageName/") }
    }

    /** Show the set-up card until the accessibility service is actually running
     *  (Bridge.service set), pointing the user at the switch to flip. */
    private fun showCard() {
        // Clearing hidden once the service runs means "Hide for now" lasts only until then; if the
        // service later stops, the card shows again.
        if (Bridge.service != null) { hidden = false; setup.visibility = View.GONE }
        else {
            // Enabled in settings but with Bridge.service null means the system hasn't started the
            // service.
            if (switchedOn()) {
                cardHead.text = "Switched on, but not running"
                cardText.text =
                    "Lock In is on in Accessibility, but Android hasn't started it, so " +
                    "nothing is tracked or locked yet.\n\n" +
                    "1. Press the button, open Lock In there, turn it off and then on again.\n" +
                    "2. If that doesn't do it, restart the phone.\n" +
                    "3. If it keeps stopping: open Lock In's app settings (below), Battery, " +
                    "and choose Unrestricted, so the phone doesn't shut it down to save power."
            } else {
                cardHead.text = "One thing to turn on"
                cardText.text = TURN_ON
            }
            // hidden wins over both texts: they still update, but the card stays gone.
            setup.visibility = if (hidden) View.GONE else View.VISIBLE
        }
    }

    /** Back walks the WebView's own history first; at the entry page it closes the
     *  screen as usual. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    /** The set-up card, built in code: a native bar that sits at the bottom over
     *  the settings page. One button straight into Accessibility; "Hide for now"
     *  dismisses it until the service runs. */
    private fun setupCard(): View {
        // Converts dp to pixels, e.g. 20 dp at density 2.75 is 55 px, and toInt truncates.
        val d = resources.displayMetrics.density
        val ink = Color.parseColor("#111111")
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (18 * d).toInt(), (20 * d).toInt(), (20 * d).toInt())
            background = GradientDrawable().apply {
                setColor(ink)
                // The pairs run top-left, top-right, bottom-right, bottom-left, so only the top
                // corners are rounded, at 24 dp.
                cornerRadii = floatArrayOf(24 * d, 24 * d, 24 * d, 24 * d, 0f, 0f, 0f, 0f)
            }
            elevation = 12 * d
        }
        cardHead = TextView(this).apply {
            text = "One thing to turn on"
            setTextColor(Color.WHITE)
            textSize = 20f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        cardText = TextView(this).apply {
            text = TURN_ON
            setTextColor(Color.parseColor("#D8D2CC"))
            textSize = 14f
            setPadding(0, (8 * d).toInt(), 0, (14 * d).toInt())
        }
        val openBtn = Button(this).apply {
            text = "Open Accessibility settings"
            isAllCaps = false
            setTextColor(ink)
            // A radius far above half the 48 dp height gives fully round, pill-shaped ends.
            background = GradientDrawable().apply { setColor(Color.parseColor("#C4EEDB")); cornerRadius = 999f }
            setOnClickListener {
                try { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) } catch (e: Exception) {}
            }
        }
        // Fallback for Android's "restricted setting" refusal: the restriction is
        // lifted from the app's own settings screen.
        val infoBtn = Button(this).apply {
            text = "Open Lock In's app settings"
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = null
            setOnClickListener {
                try {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")))
                } catch (e: Exception) {}
            }
        }
        card.addView(cardHead)
        card.addView(cardText)
        card.addView(openBtn, LinearLayout.LayoutParams(MATCH_PARENT, (48 * d).toInt()))
        card.addView(infoBtn, LinearLayout.LayoutParams(MATCH_PARENT, (44 * d).toInt()))
        val later = Button(this).apply {
            text = "Hide for now"
            isAllCaps = false
            setTextColor(Color.parseColor("#A49A91"))
            background = null
            setOnClickListener { hidden = true; showCard() }
        }
        card.addView(later, LinearLayout.LayoutParams(MATCH_PARENT, (40 * d).toInt()))
        return card
    }
}
