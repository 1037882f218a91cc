package cc.rallero.lockin

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Each test runs on a new App, whose start re-points the one backend at its new folders. */
@RunWith(RobolectricTestRunner::class)
abstract class LockInTest {
    val app get() = RuntimeEnvironment.getApplication() as App

    @Before fun startUp() {
        Bridge.service = null; Bridge.coverShowing = false; Bridge.blockShowing = false
        Bridge.mainShowing = false
        Device.setUp(app)
        // The backend makes the new data folder under its lock, so the next call sees it moved.
        assertTrue(waitFor { File(app.filesDir, "data").isDirectory && call("/api/state").first == 200 })
    }

    /** Runs the main looper, its clock with real time, until `done` holds or `seconds` pass;
     *  Python's threads post to it in real time. */
    fun waitFor(seconds: Int = 60, done: () -> Boolean): Boolean {
        var last = System.currentTimeMillis()
        val end = last + seconds * 1000
        while (last < end) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            if (done()) return true
            val err = File(app.filesDir, "start-error.txt")
            if (err.exists()) throw AssertionError(err.readText())
            Thread.sleep(100)
        }
        return false
    }

    fun call(path: String, body: String? = null): Pair<Int, String> = try {
        val c = URL("http://127.0.0.1:47613$path").openConnection() as HttpURLConnection
        if (body != null) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        c.responseCode to stream.bufferedReader().readText()
    } catch (e: java.io.IOException) { 0 to "" }
}

class AppTest : LockInTest() {
    @Test fun startServesTheUnpackedPages() {
        val (code, page) = call("/ui/settings.html")
        assertEquals(200, code)
        assertEquals(File(app.filesDir, "lockin/pages/settings.html").readText(), page)
    }
}
