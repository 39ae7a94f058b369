package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The selected shared-media tab ("media", "files", "links", "music" …). */
internal fun MutableState<String>.getMediaTab(): String = value

/**
 * Load the next page of the selected shared-media tab and append it. Does nothing while a load
 * runs or when the tab has no more pages; a tab switched meanwhile drops the late page.
 */
internal fun loadMoreMedia(
    room: Boolean,
    scope: CoroutineScope,
    mediaLoading: MutableState<Boolean>,
    mediaLoadingMore: MutableState<Boolean>,
    mediaHasMore: MutableState<Boolean>,
    mediaOffset: MutableState<Int>,
    chat: ChatRepository,
    dialogId: String,
    mediaTab: MutableState<String>,
    mediaItems: MutableState<List<ChatRepository.SideMedia>>,
) {
    if (mediaLoading.value || mediaLoadingMore.value || !mediaHasMore.value) return
    val tab = mediaTab.getMediaTab()
    mediaLoadingMore.value = true
    scope.launch {
        val page = withContext(Dispatchers.IO) {
            runCatching { chat.sideMedia(dialogId, tab, mediaOffset.value) }.getOrDefault(ChatRepository.SideMediaPage())
        }
        if (mediaTab.getMediaTab() == tab) {
            val known = mediaItems.value.map { it.id }.toHashSet()
            mediaItems.value = mediaItems.value + page.items.filter { it.id !in known }
            mediaOffset.value = mediaOffset.value + page.items.size
            mediaHasMore.value = page.hasMore && page.items.isNotEmpty()
        }
        mediaLoadingMore.value = false
    }
}
