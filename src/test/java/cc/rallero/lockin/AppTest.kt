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

/** Each test runs on a new App, whose start re-points the one backend at its new folders. */
@RunWith(RobolectricTestRunner::class)
abstract class LockInTest {
    val app get() = RuntimeEnvironment.getApplication() as App

    @Before fun startUp() {
        Bridge.service = null; Bridge.coverShowing = false; Bridge.blockShowing = false
        Bridge.mainShowing = false
        Device.setUp(app)
        // The backend makes the new data folder under its lock, so the next call sees it moved.
        waitFor { File(app.filesDir, "data").isDirectory && call("/api/state").first == 200 }
    }

    /** Runs the main looper until `done` holds; Python's threads post to it in real time. */
    fun waitFor(seconds: Int = 60, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            val err = File(app.filesDir, "start-error.txt")
            if (err.exists()) throw AssertionError(err.readText())
            assertTrue("waited $seconds s", System.currentTimeMillis() < end)
            Thread.sleep(100)
        }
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
