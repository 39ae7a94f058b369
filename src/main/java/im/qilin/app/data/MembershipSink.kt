package im.qilin.app.data

import im.qilin.xmpp.MembershipNotice
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each membership notice to [SessionRuntime.adoptJoinedGroup] under
 * the session's account.
 */
internal class MembershipSink(
    private val runtime: SessionRuntime,
    private val session: AccountSession,
) : FlowCollector<MembershipNotice> {
    /**
     * Each notice is adopted under session.jid, read at emit time; failures propagate to collect.
     */
    override suspend fun emit(value: MembershipNotice) = runtime.adoptJoinedGroup(session.jid, value)
}
