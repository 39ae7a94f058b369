/*
 * Stores the application context in a volatile field, so a value written by init on one thread is
 * visible to toasts requested from any other. The toast itself is deferred to the main looper.
 */
package im.qilin.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Process-wide application context for code that has no Context at hand, such as a toast raised
 * from background work. [AppContainer][im.qilin.app.AppContainer] sets it once at start.
 */
object AppCtx {
    @Volatile
    private var app: Context? = null

    fun init(context: Context) {
        // Stores the application context rather than the one passed in, so an Activity given here
        // is not kept alive.
        app = context.applicationContext
    }

    /** Shows [text] as a toast on the main thread; nothing is shown before [init] or for blank text. */
    fun toastOnMain(text: String) {
        val ctx = app ?: return
        if (text.isBlank()) return
        Handler(Looper.getMainLooper()).post { showToast(ctx, text) }
    }
}
