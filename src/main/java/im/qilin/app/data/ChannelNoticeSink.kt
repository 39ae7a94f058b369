package im.qilin.app.data

import im.qilin.xmpp.ChannelNotice
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards control traffic to the runtime, to be persisted under the
 * session's account.
 */
internal class ChannelNoticeSink(
    private val runtime: SessionRuntime,
    private val session: AccountSession,
) : FlowCollector<ChannelNotice> {
    override suspend fun emit(value: ChannelNotice) {
        // A throw here escapes collect and stops the pump; the account jid is read at each emit.
        runtime.persistChannelNotice(session.jid, value)
    }
}
