/*
 * Reveals another page of the invite list each time the collected flow emits a value at or below
 * friendThreshold.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableIntState

import im.qilin.app.data.ChatRepository

import kotlinx.coroutines.flow.FlowCollector

internal class InvitePickerCollector<T>(
    private val visible: List<ChatRepository.InvitePerson>,
    private val friendThreshold: Float,
    private val invitePageSize: Int,
    private val shown: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (shown.intValue < visible.size && !(value > friendThreshold)) {
            // Capped at the list size: shown 40, size 45, page 20 gives 45, not 60.
            shown.intValue = (shown.intValue + invitePageSize).coerceAtMost(visible.size)
        }
    }
}
