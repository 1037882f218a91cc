// Stand-in for Chaquopy's com.chaquo.python.Python, with only the calls Lock In makes. Chaquopy's
// Python is native Android code; here GraalPy runs the same Python modules in this process.
package com.chaquo.python

import com.chaquo.python.android.AndroidPlatform
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.HostAccess
import org.graalvm.polyglot.io.IOAccess
import java.io.File

class Python private constructor(private val context: Context) {

    /** The module, imported on first use, as Chaquopy's getModule gives it. */
    fun getModule(name: String) =
        PyObject(context.eval("python", "__import__('importlib').import_module").execute(name))

    companion object {
        @Volatile private var instance: Python? = null

        @JvmStatic fun isStarted() = instance != null

        @JvmStatic @Synchronized fun start(platform: AndroidPlatform) {
            check(instance == null) { "Python already started" }
            // android_main.py and the rest of src/main/python are on the class path.
            val home = File(Python::class.java.classLoader.getResource("android_main.py")!!.toURI()).parent
            instance = Python(Context.newBuilder("python")
                .allowExperimentalOptions(true)
                .option("engine.WarnInterpreterOnly", "false")
                .option("python.PosixModuleBackend", "java")
                .option("python.EmulateJython", "true")
                .option("python.PythonPath", home)
                // Python sees the app's own classes, Bridge among them, as the app does.
                .hostClassLoader(platform.context.classLoader)
                .allowHostClassLookup { true }
                .allowHostAccess(HostAccess.ALL)
                .allowCreateThread(true)
                .allowIO(IOAccess.ALL)
                .build())
        }

        @JvmStatic fun getInstance() = instance ?: throw IllegalStateException("Python is not started")
    }
}
