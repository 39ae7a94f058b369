/*
 * Works through pending messages one at a time, unfurling each room link on Dispatchers.IO. Group
 * or channel cards patch the message, which is stored and swapped into state by id.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.MessageWire

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.repairRoomLinkCards(pending: List<ChatMessageDto>) {
    pending.forEach { m ->
        val linkUrl = MessageWire.roomLinkUrl(m)
        // A blank link has nothing to fetch, so release the in-flight mark and skip.
        if (linkUrl.isBlank()) {
            roomLinkInFlight.remove(m.id)
            return@forEach
        }
        val card = withContext(Dispatchers.IO) { unfurlLinkCard(linkUrl) }
        // The in-flight mark is released once the fetch returns, whatever the result.
        roomLinkInFlight.remove(m.id)
        // Any other card kind counts as handled.
        if (card != null && (card.kind == "group" || card.kind == "channel")) {
            val patched = card.applyTo(m)
            withContext(Dispatchers.IO) { persistLinkCard(patched) }
            _state.update { cur ->
                cur.copy(messages = cur.messages.map { if (it.id == m.id) patched else it })
            }
        } else if (card != null) {
            // Обработали, но дать карточку так и не смогли — больше не трогаем.
            roomLinkGaveUp.add(m.id)
        }
        // card == null → не добавляем в gaveUp.
    }
}
