/*
 * Applies each incoming room profile notice to the runtime, keyed by the account JID of the
 * session captured at construction.
 */
package im.qilin.app.data

import im.qilin.xmpp.RoomProfileNotice

import kotlinx.coroutines.flow.FlowCollector

internal class RoomProfileCollector(private val runtime: SessionRuntime, private val session: AccountSession) : FlowCollector<RoomProfileNotice> {
    override suspend fun emit(value: RoomProfileNotice) {
        runtime.applyRoomProfile(session.jid, value)
    }
}
