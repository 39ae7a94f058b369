/*
 * Puts a non-blank value on the clipboard as plain text, then shows a toast built from the label.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/** Copies one profile field to the clipboard and confirms with a toast naming its [label]. */
internal fun copyField(context: Context, clip: ClipboardManager, value: String, label: String) {
    // Blank input returns before either the clipboard or the toast is touched.
    if (value.isBlank()) return
    clip.setText(AnnotatedString(value))
    showToast(context, "已复制$label")
}
