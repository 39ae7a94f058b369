/*
 * Suspends until the chat layer returns the cached messages for this view model's dialog.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

internal class IncomingCachedLoader(
    private val viewModel: ChatViewModel,
) {
    suspend operator fun invoke(): List<ChatMessageDto> {
        return viewModel.chat.loadCached(viewModel.dialogId)
    }
}
