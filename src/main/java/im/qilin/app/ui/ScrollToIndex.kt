/*
 * Animates the chat list to item idx and suspends until the scroll finishes.
 */
package im.qilin.app.ui

import androidx.compose.foundation.lazy.LazyListState

/** 将聊天列表滚到第 idx 条。 */
private suspend fun scrollToIndex(listState: LazyListState, idx: Int) {
    listState.animateScrollToItem(idx)
}
