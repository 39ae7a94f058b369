package im.qilin.app.data

import im.qilin.xmpp.XmppSession
import im.qilin.xmpp.XmppStatus

import kotlinx.coroutines.delay

internal suspend fun healAfterDelay(runtime: SessionRuntime, xmpp: XmppSession, session: AccountSession) {
    // The identity check below runs after the wait, so a connection replaced during these 1.5 s is
    // skipped.
    delay(1500L)
    // Only heal if this connection is still the current one and still online
    if (runtime.sessionRef.get() === xmpp && xmpp.status.value === XmppStatus.Online) {
        runtime.healUnacked(session.jid, xmpp)
        runtime.refreshMemberRooms()
    }
}
