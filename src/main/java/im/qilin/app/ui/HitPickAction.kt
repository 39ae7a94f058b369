/*
 * Wraps one hit in a no-argument callback that passes it to onPick.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

internal class HitPickAction(
    private val onPick: (ChatMessageDto) -> Unit,
    private val hit: ChatMessageDto
) : () -> Unit {
    override fun invoke() {
        onPick(hit)
    }
}
