/*
 * Suspends while forwarding each self-clear notice from the XMPP session to a SelfClearCollector.
 */
package im.qilin.app.data

import im.qilin.xmpp.XmppSession

internal suspend fun collectSelfClears(runtime: SessionRuntime, xmpp: XmppSession, session: AccountSession) {
    xmpp.selfClears.collect(SelfClearCollector(runtime, session))
}
