/*
 * Filters chat messages by age against a cutoff taken from the current time.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import java.time.Instant

/**
 * Hides rows older than the auto-delete window of [hours] (0 = off). The autodelete and
 * history-cleared notices stay, so the change remains visible.
 */
internal fun List<ChatMessageDto>.dropExpired(hours: Int): List<ChatMessageDto> {
    if (hours <= 0) return this
    // With hours 24 the floor is 86400 seconds back. createdAt is compared to it as text, so it
    // must share Instant's ISO-8601 UTC format to order correctly.
    val floor = Instant.now().minusSeconds(hours.toLong() * 3600).toString()
    return filter { m ->
        m.createdAt >= floor || m.noticeKind == "autodelete" || m.noticeKind == "history-cleared"
    }
}
