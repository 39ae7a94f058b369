/*
 * Applies a pinned-message update to a group chat. Events for other dialogs, and events arriving
 * while the chat is not a group, are ignored. Accepted pins are stored, then shown in the state.
 */
package im.qilin.app.ui

import im.qilin.app.data.GroupPinUpdate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GroupPinCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<GroupPinUpdate> {
    override suspend fun emit(value: GroupPinUpdate) {
        // Accept the exact dialog id or the same group id and domain with a different prefix.
        val evDevice = value.dialogId.substringAfter("group-")
        val myDevice = viewModel.dialogId.substringAfter("group-")
        // Unlike the sweep collector, this suffix comparison is case-sensitive.
        if ((value.dialogId != viewModel.dialogId && evDevice != myDevice) ||
            viewModel._state.value.kind != "group"
        ) {
            return
        }
        // Copying the dialog id stores the pin under this chat's own id, even when the event's
        // prefix differed.
        viewModel.chat.rememberGroupPin(value.copy(dialogId = viewModel.dialogId))
        viewModel._state.update {
            it.copy(
            pinnedOriginId = value.originId,
            pinnedPreview = value.preview,
            )
        }
    }
}
