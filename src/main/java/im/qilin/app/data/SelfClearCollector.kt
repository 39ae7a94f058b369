/*
 * Applies each incoming self-clear notice to the runtime, keyed by the account JID of the session
 * captured at construction.
 */
package im.qilin.app.data

import im.qilin.xmpp.SelfClearNotice

import kotlinx.coroutines.flow.FlowCollector

internal class SelfClearCollector(private val runtime: SessionRuntime, private val session: AccountSession) : FlowCollector<SelfClearNotice> {
    override suspend fun emit(value: SelfClearNotice) {
        runtime.applySelfClear(session.jid, value)
    }
}
