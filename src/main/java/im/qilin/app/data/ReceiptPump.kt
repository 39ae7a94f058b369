/*
 * Streams receipts into the runtime; run suspends while collecting, and the sink stamps each
 * receipt with the session's jid.
 */
package im.qilin.app.data

import im.qilin.xmpp.XmppSession

/**
 * Copies inbound receipts into [ReceiptSink].
 */
internal class ReceiptPump(
    private val xmpp: XmppSession,
    private val runtime: SessionRuntime,
    private val session: AccountSession,
) {
    suspend fun run() {
        xmpp.receipts.collect(ReceiptSink(runtime, session))
    }
}
