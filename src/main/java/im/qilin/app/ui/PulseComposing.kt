/*
 * Tells the given peer through the model's chat that composing has started.
 */
package im.qilin.app.ui

internal suspend fun pulseComposing(
    model: ChatViewModel,
    peer: String,
) {
    model.chat.sendComposing(peer, composing = true)
}
