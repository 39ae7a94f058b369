/*
 * Binds one dialog row to the chat-opening callback, so invoking it opens that row.
 */
package im.qilin.app.ui

import im.qilin.app.data.DialogDto

internal class OpenChatAction(
    private val onOpenChat: (im.qilin.app.data.DialogDto) -> Unit,
    private val row: DialogDto
) : Function0<Unit> {
    override fun invoke() {

        onOpenChat(row)
    }
}
