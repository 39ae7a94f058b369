package im.qilin.app.data

import im.qilin.xmpp.XmppSession

/**
 * Copies the [XmppSession]'s incoming chats into [IncomingChatSink] for as
 * long as the collecting coroutine runs.
 */
internal class IncomingChatPump(
    private val xmpp: XmppSession,
    private val runtime: SessionRuntime,
    private val session: AccountSession,
) {
    suspend fun run() {
        // Suspends until the flow completes; arrivals are persisted one at a time, in order.
        xmpp.incoming.collect(IncomingChatSink(runtime, session))
    }
}
