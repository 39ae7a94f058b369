/*
 * Tells the peer that the user has stopped composing a message.
 */
package im.qilin.app.ui

internal suspend fun ChatViewModel.sendPaused(peer: String) {
    chat.sendComposing(peer, composing = false)
}
