/*
 * Orders chat messages oldest first by comparing their createdAt values with compareValues.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

internal class ForwardToComparator<T> : Comparator<ChatMessageDto> {

    override fun compare(a: ChatMessageDto, b: ChatMessageDto): Int =
        compareValues(a.createdAt, b.createdAt)
}
