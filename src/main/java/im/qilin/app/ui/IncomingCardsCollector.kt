/*
 * Ignores the emitted value and uses it only as a trigger to read cached room cards on the IO
 * dispatcher and merge them into the messages in the UI state.
 */
package im.qilin.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class IncomingCardsCollector(
    private val model: ChatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val fresh = withContext(Dispatchers.IO) { model.cachedRoomCards() }
        // An empty cache leaves the state untouched.
        if (fresh.isEmpty()) return
        model._state.update { current -> current.copy(messages = model.mergeRoomCards(current.messages, fresh)) }
    }
}
