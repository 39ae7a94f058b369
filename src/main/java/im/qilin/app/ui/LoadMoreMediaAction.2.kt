package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.ChatRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a no-argument callback that passes every argument by name to loadMoreMedia each time it
 * is invoked. Nothing loads until then.
 */
internal fun loadMoreMediaAction(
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
): () -> Unit = {
    loadMoreMedia(
        room = room,
        scope = scope,
        mediaLoading = mediaLoading,
        mediaLoadingMore = mediaLoadingMore,
        mediaHasMore = mediaHasMore,
        mediaOffset = mediaOffset,
        chat = chat,
        dialogId = dialogId,
        mediaTab = mediaTab,
        mediaItems = mediaItems,
    )
}
