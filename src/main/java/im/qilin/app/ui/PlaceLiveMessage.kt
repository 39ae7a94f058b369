package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

/**
 * Puts a live message into a loaded list: a row with the same id is replaced in place, a new one
 * is inserted in createdAt order (after rows with an equal stamp), so the list stays sorted.
 */
internal fun List<ChatMessageDto>.placeLiveMessage(dto: ChatMessageDto): List<ChatMessageDto> {
    val at = indexOfFirst { it.id == dto.id }
    if (at >= 0) return toMutableList().also { it[at] = dto }
    val pos = indexOfFirst { it.createdAt > dto.createdAt }
    return toMutableList().also { if (pos < 0) it.add(dto) else it.add(pos, dto) }
}
