/*
 * Binds one search hit's message to a pick callback, so invoking the object hands that message on.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

/** Click handler of one in-chat search hit: hands its message to [onPick]. */
internal class ChatSearchPickAction(
    private val onPick: (ChatMessageDto) -> Unit,
    private val dto: ChatMessageDto,
) : () -> Unit {
    override fun invoke() = onPick(dto)
}
