/*
 * Turns a send-preview snapshot into parts on the IO dispatcher and sends them as one grouped
 * album; if the part count differs from the item count, nothing is sent.
 */
package im.qilin.app.ui

import android.content.Context

import im.qilin.app.data.ChatMessageDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.confirmSendPreviewParts(
    snap: SendPreviewUi,
    caption: String,
    replyMsg: ChatMessageDto?,
    app: Context,
) {
    val parts = withContext(Dispatchers.IO) { buildSendPreviewParts(snap, app) }
    // Some of the selected files could not be read: keep the preview open with an error.
    if (parts.size != snap.items.size) {
        // replyTo is restored so a retry still replies to the same message.
        _state.update { st ->
            st.copy(
                preview = st.preview?.copy(sending = false, error = "无法读取所选文件"),
                replyTo = replyMsg,
            )
        }
        return
    }
    sendAlbumParts(parts = parts, caption = caption, replyMsg = replyMsg, albumAsGroup = true)
}
