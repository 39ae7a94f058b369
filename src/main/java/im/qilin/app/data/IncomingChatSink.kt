package im.qilin.app.data

import im.qilin.xmpp.IncomingChat
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each arrival to the runtime, to be persisted under the session's
 * account.
 */
internal class IncomingChatSink(
    private val runtime: SessionRuntime,
    private val session: AccountSession,
) : FlowCollector<IncomingChat> {
    /**
     * A failure from persistIncoming propagates out of collect and ends the pump.
     */
    override suspend fun emit(value: IncomingChat) = runtime.persistIncoming(session.jid, value)
}
