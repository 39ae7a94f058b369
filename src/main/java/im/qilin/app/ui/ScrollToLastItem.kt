/*
 * Animates the list to the final timeline entry. It does nothing when the timeline is empty, where
 * lastIndex would be -1.
 */
package im.qilin.app.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToLastItem(timeline: List<TimelineItem>, listState: LazyListState) {
    if (timeline.isNotEmpty()) {
        listState.animateScrollToItem(timeline.lastIndex)
    }
}
