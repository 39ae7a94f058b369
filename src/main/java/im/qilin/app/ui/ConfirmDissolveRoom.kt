/*
 * Dissolves a room on the IO dispatcher and reports the result in a toast. A null return means
 * success and runs onDissolved; any other value is shown as the error text.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmDissolveRoom(
    context: Context,
    kind: String,
    dialogId: String,
    displayTitle: MutableState<String>,
    chat: ChatRepository,
    onDissolved: () -> Unit,
) {
    val err = withContext(Dispatchers.IO) { chat.dissolveRoom(dialogId, kind) }
    if (err == null) {
        val name = displayTitle.value
        showToast(
            context,
            "已解散「$name」"
        )
        // Called only on success, after the confirmation toast.
        onDissolved()
    } else {
        showToast(context, err)
    }
}
