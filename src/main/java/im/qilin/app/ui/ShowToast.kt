/*
 * Shows short toasts from any thread. On the main thread the toast is shown at once. Elsewhere it
 * is posted to the main looper with the application context, so it appears after the call returns.
 * The receiver form forwards to the same function.
 */
package im.qilin.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Shows [text] as a short system toast. Called off the main thread (from an IO block), the toast
 * is posted to the main looper, since a toast needs a looper thread.
 */
fun showToast(context: Context, text: String) {
    // True only on the main thread; any other thread takes the posting branch.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    } else {
        // Falls back to the given context if applicationContext is null.
        val app = context.applicationContext ?: context
        // A new Handler on the main looper is made per call; the toast shows when the main thread
        // runs the posted block.
        Handler(Looper.getMainLooper()).post { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
    }
}

/**
 * Receiver form of [showToast], for callers that hold the context as `this`. Its JVM name differs
 * so the two forms do not clash in bytecode.
 */
@JvmName("showToastOn")
fun Context.showToast(text: String) = showToast(this, text)
