/*
 * Feeds friend signals to the runtime; each emitted string leads to one pokeFriendRequests call
 * through the sink.
 */
package im.qilin.app.data

import im.qilin.xmpp.XmppSession

/**
 * Copies the [XmppSession]'s `friendSignals` into [FriendSignalSink].
 */
internal class FriendSignalPump(
    private val xmpp: XmppSession,
    private val runtime: SessionRuntime,
) {
    suspend fun run() {
        xmpp.friendSignals.collect(FriendSignalSink(runtime))
    }
}
