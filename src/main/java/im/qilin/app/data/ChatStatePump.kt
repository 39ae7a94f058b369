/*
 * Drains the session's chat-state flow into the runtime; run suspends for as long as collection
 * lasts.
 */
package im.qilin.app.data

import im.qilin.xmpp.XmppSession

/**
 * Copies inbound chat-states into [ChatStateSink].
 */
internal class ChatStatePump(
    private val xmpp: XmppSession,
    private val runtime: SessionRuntime,
) {
    suspend fun run() {
        xmpp.chatStates.collect(ChatStateSink(runtime))
    }
}
