package im.qilin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import im.qilin.app.data.ChatRepository

/** Lazy list item that renders the media list footer. */
private class MediaFooterItem(
    private val loadingMore: Boolean,
    private val hasMore: Boolean,
    private val items: List<ChatRepository.SideMedia>,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        val dirty = changed
        // Skips only when flag 0x10 is set, 0x01 is clear and the composer allows skipping:
        // changed 0x10 can skip, 0x11 renders.
        if (dirty and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Start and end use the same check, so trace events stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    795598934,
                    dirty,
                    -1,
                    "im.qilin.app.ui.MediaTabs.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatInfoScreen.kt:1687)",
                )
            }
            // The third argument tells the footer whether any media items exist.
            MediaListFooter(loadingMore, hasMore, items.isNotEmpty(), composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
