/*
 * Collects the session's status flow and passes the receiver coroutine scope to the collector
 * along with the runtime.
 */
package im.qilin.app.data

import im.qilin.xmpp.XmppSession

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.collectSessionStatus(runtime: SessionRuntime, xmpp: XmppSession, session: AccountSession) {
    xmpp.status.collect(SessionStatusCollector(runtime, this, session, xmpp))
}
