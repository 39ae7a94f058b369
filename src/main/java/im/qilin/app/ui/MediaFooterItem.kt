/*
 * Holds the footer state captured for the media list, so the lazy list can render MediaListFooter
 * with it as one item.
 */
package im.qilin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import im.qilin.app.data.ChatRepository

/** Lazy list item that renders the media list footer. */
internal class MediaFooterItem(
    private val loadingMore: Boolean,
    private val hasMore: Boolean,
    private val items: List<ChatRepository.SideMedia>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only whether items is non-empty reaches the footer, not the items themselves.
        MediaListFooter(loadingMore, hasMore, items.isNotEmpty())
    }
}
