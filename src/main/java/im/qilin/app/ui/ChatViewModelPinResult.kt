/*
 * Pins a group message in the current dialog, built from a pin draft.
 */
package im.qilin.app.ui

import im.qilin.app.data.GroupPinUpdate
import kotlinx.coroutines.coroutineScope

internal class PinResult(private val model: ChatViewModel, private val draft: PinDraft) {
    suspend fun invoke(): Result<GroupPinUpdate> = coroutineScope {
        // The draft supplies the origin id, the preview and the notify flag.
        model.chat.pinGroupMessage(model.dialogId, draft.originId, draft.preview, draft.notify)
    }
}
