/*
 * Shows a full-screen red cover built in code and redraws it from the JSON text in Bridge.cover
 * every 300 ms while the activity is in the foreground. onResume marks the cover as showing and
 * starts the tick loop, and onPause clears the mark and stops the loop. Each draw copies the JSON
 * fields into the views and rebuilds the button column only when the buttons array text changes.
 * Presses on those buttons, and on the stop button with the typed password, are sent back through
 * Bridge.press.
 */
package cc.rallero.lockin

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

// The full-screen cover drawn over everything when the lock is up.
//
// It draws whatever Bridge reports and sends back whatever the person pressed.
class CoverActivity : Activity() {

    /**
     * Main-thread handler that runs tick, so every draw touches views on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // Kept here so the buttons are rebuilt only when their list actually changed.
    private var drawn = ""

    private lateinit var bar: TextView
    private lateinit var until: TextView
    private lateinit var title: TextView
    private lateinit var line: TextView
    private lateinit var message: TextView
    private lateinit var buttons: LinearLayout
    private lateinit var password: EditText
    private lateinit var stop: Button

    /**
     * Screen density, read on first use by px.
     */
    private val d by lazy { resources.displayMetrics.density }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bars share the cover colour so no system chrome shows a different colour around it.
        window.statusBarColor = RED
        window.navigationBarColor = RED

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(px(24), px(56), px(24), px(32))
        }

        bar = text(34f, bold = true)
        until = text(15f, bold = false)

        title = text(22f, bold = true).apply { setPadding(0, px(36), 0, 0) }
        line = text(15f, bold = false).apply { setPadding(0, px(6), 0, px(20)) }

        buttons = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        password = EditText(this).apply {
            hint = "Stop password"
            setHintTextColor(Color.parseColor("#B3FFFFFF"))
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            imeOptions = EditorInfo.IME_ACTION_DONE
            background = pill(Color.parseColor("#33000000"))
            // Every editor action, not only Done, submits the password; returning true consumes
            // the key.
            setOnEditorActionListener { _, _, _ -> pressStop(); true }
        }

        stop = button("End lock out", "dark").apply { setOnClickListener { pressStop() } }

        message = text(14f, bold = false).apply { setPadding(0, px(14), 0, 0) }

        val emergency = button("Emergency call", "text").apply {
            setOnClickListener {
                // Opens the dialer and lets the person fill the number themselves.
                // Without a dialer the exception is swallowed and the cover stays up.
                try { startActivity(Intent(Intent.ACTION_DIAL)) } catch (_: Exception) { }
            }
        }

        root.addView(bar)
        root.addView(until)
        root.addView(title)
        root.addView(line)
        root.addView(buttons, wide())
        root.addView(password, wide(height = 48, topMargin = 18))
        root.addView(stop, wide(height = 48, topMargin = 8))
        root.addView(message)
        root.addView(emergency, wide(height = 44, topMargin = 28))

        val scroll = ScrollView(this).apply {
            setBackgroundColor(RED)
            // Lets root stretch to the full height when its content is shorter than the screen.
            isFillViewport = true
            addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        setContentView(scroll)
    }

    override fun onResume() {
        super.onResume()
        // Set here and cleared in onPause, so Bridge sees true only while the cover is in the
        // foreground.
        Bridge.coverShowing = true
        Bridge.service?.coverOverlay()
        // Starts the redraw loop; onPause removes it, so pausing and resuming never leaves two
        // loops running.
        main.post(tick)
    }

    override fun onPause() {
        super.onPause()
        Bridge.coverShowing = false
        main.removeCallbacks(tick)
    }

    // The back button does nothing at all here.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {}

    private fun pressStop() {
        // The field is cleared after every attempt, so a wrong password must be typed again.
        Bridge.press("stop", password.text.toString())
        password.setText("")
    }

    private val tick = object : Runnable {
        // Reposts itself, giving one redraw about every 300 ms until the callback is removed.
        override fun run() { draw(); main.postDelayed(this, 300) }
    }

    private fun draw() {
        val cover = Bridge.cover
        // Bridge clearing the cover is the signal to close it.
        if (cover == null) { finish(); return }

        // The cover must be valid JSON object text, because the JSONObject constructor throws
        // otherwise.
        val json = JSONObject(cover)
        val bits = json.optJSONArray("bar")
        // Missing array or index both give an empty string.
        bar.text = bits?.optString(0) ?: ""
        until.text = bits?.optString(1) ?: ""

        title.text = json.optString("title")
        line.text = json.optString("line")
        message.text = json.optString("message")

        // The password field shows unless the JSON sets "password" to false.
        val wantsPassword = json.optBoolean("password", true)
        password.visibility = if (wantsPassword) View.VISIBLE else View.GONE
        stop.text = json.optString("stop", "End lock out")

        val current = json.optJSONArray("buttons")
        // With no "buttons" array the key is "", so an empty column is never cleared again until
        // an array appears.
        val key = current?.toString() ?: ""
        if (key == drawn) return
        drawn = key

        buttons.removeAllViews()
        for (i in 0 until (current?.length() ?: 0)) {
            // The non-null assertion holds because the loop runs zero times when current is null.
            val item = current!!.getJSONObject(i)
            val id = item.optString("id")
            val label = item.optString("label")
            val style = item.optString("style", "soft")

            val btn = button(label, style).apply {
                // Buttons default to enabled; disabled ones are drawn at 0.55 alpha and still keep
                // their click listener.
                isEnabled = item.optBoolean("enabled", true)
                alpha = if (isEnabled) 1f else 0.55f
                setOnClickListener { Bridge.press(id) }
            }
            buttons.addView(btn, wide(height = 48, topMargin = 8))
        }
    }

    /**
     * Truncates; for example, at density 2.75, 24 dp becomes 66 px.
     */
    private fun px(dp: Int) = (dp * d).toInt()
    /**
     * A height of 0 means wrap content; at density 2, height 48 and topMargin 8 give 96 px and 16
     * px.
     */
    private fun wide(height: Int = 0, topMargin: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        if (height > 0) px(height) else LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { this.topMargin = px(topMargin) }

    private fun text(size: Float, bold: Boolean) = TextView(this).apply {
        setTextColor(Color.WHITE)
        textSize = size
        gravity = Gravity.CENTER
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    private fun pill(color: Int) = GradientDrawable().apply {
        // The large radius is capped at half the view height, which gives fully round ends.
        setColor(color); cornerRadius = 999f
    }

    // style is "dark" (solid), "text" (just a word) or anything else such as "soft" (cream).
    private fun button(label: String, style: String) = Button(this).apply {
        text = label
        isAllCaps = false
        textSize = 15f
        // Removes the default press elevation animation, so the flat pill stays flat.
        stateListAnimator = null
        when (style) {
            "dark" -> { setTextColor(Color.WHITE); background = pill(Color.parseColor("#111111")) }
            "text" -> { setTextColor(Color.WHITE); background = null }
            else -> { setTextColor(Color.parseColor("#111111")); background = pill(Color.parseColor("#F6F1EC")) }
        }
    }

    companion object {
        /**
         * Used for the window bars and the scroll background.
         */
        val RED = Color.parseColor("#C8453F")
    }
}
