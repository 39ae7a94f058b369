package im.qilin.app.data

import im.qilin.xmpp.IncomingReceipt
import kotlinx.coroutines.flow.FlowCollector

/**
 * A receipt's consumer: hands the arrival to [SessionRuntime.persistReceipt]
 * under the session's account.
 */
internal class ReceiptSink(
    private val runtime: SessionRuntime,
    private val session: AccountSession,
) : FlowCollector<IncomingReceipt> {
    /**
     * Runs inside collect, so the next receipt waits until this persist returns.
     */
    override suspend fun emit(value: IncomingReceipt) = runtime.persistReceipt(session.jid, value)
}
