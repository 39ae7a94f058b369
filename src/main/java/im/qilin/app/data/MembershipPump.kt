/*
 * Links the session's membership flow to the runtime, with the sink tagging each notice with this
 * session's account jid.
 */
package im.qilin.app.data

import im.qilin.xmpp.XmppSession

/**
 * Copies the [XmppSession]'s membership notices into [MembershipSink].
 */
internal class MembershipPump(
    private val xmpp: XmppSession,
    private val runtime: SessionRuntime,
    private val session: AccountSession,
) {
    suspend fun run() {
        xmpp.memberships.collect(MembershipSink(runtime, session))
    }
}
