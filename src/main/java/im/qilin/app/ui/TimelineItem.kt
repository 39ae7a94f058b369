/*
 * Sealed set of timeline entries: date separators, message bubbles and notices. A Bubble can carry
 * album messages and layout flags, and when only msg is given it defaults to a lone bubble with no
 * gap, name or avatar.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

sealed class TimelineItem {
    data class DateSep(val key: String, val label: String) : TimelineItem()
    data class Bubble(
        val msg: ChatMessageDto,
        val album: List<ChatMessageDto> = emptyList(),
        val role: ClusterRole = ClusterRole.Alone,
        val topGapDp: Int = 0,
        val showName: Boolean = false,
        val showAvatar: Boolean = false,
        val avatarPlaceholder: Boolean = false,
    ) : TimelineItem() {
        /** Stable list key: the host message id. */
        val key: String get() = msg.id
    }
    data class Notice(val msg: ChatMessageDto) : TimelineItem()
}
