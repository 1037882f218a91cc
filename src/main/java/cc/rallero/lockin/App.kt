/*
 * Copies the bundled "lockin" asset tree into app storage, then starts the embedded Python runtime
 * on a background thread and calls android_main.start with the data, app and pages directories. A
 * ".stamp" file holding the package's lastUpdateTime decides whether the copy is redone.
 */
package cc.rallero.lockin

import android.app.Application
import android.util.Log
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File
import java.io.FileOutputStream

/** Starts the Python backend in a background thread on first process start.
 *  Bundled assets are re-unpacked only on first run or when the APK changes. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Bridge.app = this
        Thread({
            try {
                val app = unpack()
                // The isStarted check keeps the runtime from being started a second time in the
                // same process.
                if (!Python.isStarted()) Python.start(AndroidPlatform(this))
                Python.getInstance().getModule("android_main").callAttr(
                    "start",
                    File(filesDir, "data").path,
                    File(app, "app").path,
                    File(app, "pages").path
                )
            } catch (e: Throwable) {
                // Throwable also catches errors; each failed start overwrites this file with its
                // stack trace.
                File(filesDir, "start-error.txt").writeText(Log.getStackTraceString(e))
            }
        }, "lockin-start").start()
    }

    private fun unpack(): File {
        val dir = File(filesDir, "lockin")
        val stamp = File(dir, ".stamp")
        val ver = packageManager.getPackageInfo(packageName, 0).lastUpdateTime.toString()
        // The stamp is written only after copying finishes, so an interrupted copy is redone on
        // the next start.
        if (stamp.exists() && stamp.readText() == ver) return dir
        dir.deleteRecursively()
        copy("lockin", dir)
        stamp.writeText(ver)
        return dir
    }

    private fun copy(asset: String, to: File) {
        val kids = assets.list(asset) ?: emptyArray()
        // An entry with no children is streamed out as a file, so "lockin/app/x.py" lands at
        // filesDir/lockin/app/x.py.
        if (kids.isEmpty()) {
            to.parentFile?.mkdirs()
            assets.open(asset).use { input -> FileOutputStream(to).use { out -> input.copyTo(out) } }
        } else {
            to.mkdirs()
            kids.forEach { copy("$asset/$it", File(to, it)) }
        }
    }
}
