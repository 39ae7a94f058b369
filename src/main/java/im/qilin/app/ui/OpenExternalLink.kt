/*
 * Hands a URL to the system through a view intent so another app can open it, and reports through
 * a callback when that start fails.
 */
package im.qilin.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens [url] in whatever app handles it (browser, mail…). When no app can take the link, or the
 * url cannot be parsed, [onUnsupported] runs instead (callers show a toast).
 */
fun openExternalLink(context: Context, url: String, onUnsupported: () -> Unit) {
    try {
        // Surrounding spaces are trimmed. The new-task flag lets a context that is not an activity
        // start the intent.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        onUnsupported()
    } catch (_: SecurityException) {
        onUnsupported()
    }
}
