/*
 * Adapts the runtime to a flow collector, so each collected chat state reaches applyChatState in
 * arrival order.
 */
package im.qilin.app.data

import im.qilin.xmpp.IncomingChatState
import kotlinx.coroutines.flow.FlowCollector

/**
 * A state's consumer: hands it to [SessionRuntime.applyChatState].
 */
internal class ChatStateSink(private val runtime: SessionRuntime) : FlowCollector<IncomingChatState> {
    override suspend fun emit(value: IncomingChatState) {
        runtime.applyChatState(value)
    }
}
