/*
 * Handles scroll reports from the search sheet, each a pair of whether the list can scroll and how
 * much remains. It first reveals further pages of hits already found, and only then asks for older
 * messages. While the shared askedOlder flag stays true, every later emit does nothing.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatMessageDto

import kotlinx.coroutines.flow.FlowCollector

internal class ChatSearchSheetCollector(
    private val loadingOlder: Boolean,
    private val moreThreshold: Float,
    private val hits: List<ChatMessageDto>,
    private val pageSize: Int,
    private val hasMoreOlder: Boolean,
    private val onLoadOlder: () -> Unit,
    private val askedOlder: MutableState<Boolean>,
    private val shown: MutableIntState,
    private val olderTries: MutableIntState
) : FlowCollector<Pair<Boolean, Float>> {

    override suspend fun emit(value: Pair<Boolean, Float>) {
        val canScroll = value.component1()
        val remaining = value.component2()
        // Nothing happens while a load is running or a request is already pending.
        if (loadingOlder || askedOlder.value) return
        val nearEnd = remaining <= moreThreshold
        // Сначала показываем следующую страницу уже найденных совпадений
        if (shown.intValue < hits.size && (nearEnd || !canScroll)) {
            // For example, with shown 20, pageSize 20 and 30 hits, shown becomes 30 and never goes
            // past hits.size.
            shown.intValue = (shown.intValue + pageSize).coerceAtMost(hits.size)
            return
        }
        if (hasMoreOlder && shown.intValue >= hits.size) {
            // Неполная страница без прокрутки: подгружаем старые сообщения, не больше 8 попыток
            val retry = hits.size < pageSize && olderTries.intValue < 8 && !canScroll
            // When there are hits, older messages load near the end of the list; when there are
            // none, only the capped retry applies.
            if (hits.isNotEmpty() && nearEnd) {
                askedOlder.value = true
                onLoadOlder()
            } else if (retry) {
                olderTries.intValue = olderTries.intValue + 1
                askedOlder.value = true
                onLoadOlder()
            }
        }
    }
}
