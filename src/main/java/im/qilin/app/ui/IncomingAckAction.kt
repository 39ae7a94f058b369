/*
 * Reports one incoming message as displayed, sending its id along with the dialog, kind and peer
 * read from the current state snapshot.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

internal class IncomingAckAction(
    private val viewModel: ChatViewModel,
    private val msg: ChatMessageDto,
) {
    suspend operator fun invoke() {
        viewModel.chat.ackDisplayedOne(
            dialogId = viewModel.dialogId,
            kind = viewModel._state.value.kind,
            peer = viewModel._state.value.peer,
            originId = msg.id,
        )
    }
}
