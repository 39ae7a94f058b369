/*
 * Sets the composing flag when the peer's stamp, looked up by bare JID, is under six seconds old.
 */
package im.qilin.app.ui

import im.qilin.xmpp.PresenceBook
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ComposingCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<Map<String, Long>> {
    override suspend fun emit(value: Map<String, Long>) {
        val stamp = value[PresenceBook.bare(viewModel._state.value.peer)] ?: 0L
        // A missing peer yields 0, which means not composing. The age is checked only when a map
        // arrives.
        val live = stamp > 0L && System.currentTimeMillis() - stamp < 6000L
        viewModel._state.update { st ->
            st.copy(composing = live)
        }
    }
}
