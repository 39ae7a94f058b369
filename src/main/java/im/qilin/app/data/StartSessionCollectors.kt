/*
 * Starts room profile and self-clear collection as two child coroutines of the receiver scope and
 * returns without waiting for either.
 */
package im.qilin.app.data

import im.qilin.xmpp.XmppSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.startSessionCollectors(runtime: SessionRuntime, xmpp: XmppSession, session: AccountSession) {
    launch { collectRoomProfiles(runtime, xmpp, session) }
    launch { collectSelfClears(runtime, xmpp, session) }
}
