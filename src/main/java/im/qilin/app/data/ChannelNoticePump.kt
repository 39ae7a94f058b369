package im.qilin.app.data

import im.qilin.xmpp.XmppSession

/**
 * Copies channel notices from the [XmppSession] into [ChannelNoticeSink].
 */
internal class ChannelNoticePump(
    private val xmpp: XmppSession,
    private val runtime: SessionRuntime,
    private val session: AccountSession,
) {
    suspend fun run() {
        // Runs until the flow ends or the coroutine is cancelled; emits run sequentially.
        xmpp.channelNotices.collect(ChannelNoticeSink(runtime, session))
    }
}
