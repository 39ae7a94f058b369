/*
 * Renders the media at the given index of items with the supplied plainItem composable, as a lazy
 * list item; the index must lie within items.
 */
package im.qilin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import im.qilin.app.data.ChatRepository

internal class MediaPlainItemContent(
    private val items: List<ChatRepository.SideMedia>,
    private val plainItem: @Composable (ChatRepository.SideMedia) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        plainItem(item)
    }
}
