package cc.rallero.lockin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.chaquo.python.Python

/** What the Kotlin screens and the Python backend (android_main) share. Python sets the lock
 *  out's fields and calls the functions; the screens and the service read and call back. */
object Bridge {
    @JvmField @Volatile var app: Context? = null
    @JvmField @Volatile var service: LockService? = null
    @JvmField @Volatile var mainShowing = false
    @JvmField @Volatile var coverShowing = false
    @JvmField @Volatile var blockShowing = false
    /** The cover's JSON, as CoverActivity.draw() reads it, while a lock out runs; else null. */
    @JvmField @Volatile var cover: String? = null
    @JvmField @Volatile var locked = false
    /** Set once a lock out has been started: the app then wants to notify. */
    @JvmField @Volatile var wantNotify = false
    @JvmField @Volatile var onService: (() -> Unit)? = null
    @JvmField @Volatile var onWantNotify: (() -> Unit)? = null

    @JvmStatic fun showCover(context: Context) {
        context.startActivity(Intent(context, CoverActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Opens the block window on what was blocked: an app's name or a site's host. */
    @JvmStatic fun block(from: String) {
        val context = app ?: return
        context.startActivity(Intent(context, BlockActivity::class.java).putExtra("from", from)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** A button pressed on the cover goes to the backend, through the same calls as App's. */
    @JvmStatic fun press(id: String) = press(id, "")
    @JvmStatic fun press(id: String, password: String) {
        Python.getInstance().getModule("android_main").callAttr("press", id, password)
    }

    @JvmStatic fun notify(title: String) {
        val context = app ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Lock out", NotificationManager.IMPORTANCE_DEFAULT))
        manager.notify(1, Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle(title).setAutoCancel(true).build())
    }

    private const val CHANNEL = "lockin"
}
