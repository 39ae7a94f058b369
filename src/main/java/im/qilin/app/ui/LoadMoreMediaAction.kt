/*
 * Wraps a fixed set of state holders, the repository and the dialog id into a no-argument callback
 * that forwards them to loadMoreMedia. Two forms exist: a private class that implements the
 * function type and a factory that returns a lambda. Both pass the same arguments in the same
 * order. The MutableState holders themselves are captured, not their values, so later changes to
 * them are visible to each call.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.ChatRepository
import kotlinx.coroutines.CoroutineScope

private class LoadMoreMediaAction(
    private val room: Boolean,
    private val scope: CoroutineScope,
    private val mediaLoading: MutableState<Boolean>,
    private val mediaLoadingMore: MutableState<Boolean>,
    private val mediaHasMore: MutableState<Boolean>,
    private val mediaOffset: MutableState<Int>,
    private val chat: ChatRepository,
    private val dialogId: String,
    private val mediaTab: MutableState<String>,
    private val mediaItems: MutableState<List<ChatRepository.SideMedia>>,
) : () -> Unit {
    override fun invoke() {
        loadMoreMedia(
            room, scope, mediaLoading, mediaLoadingMore, mediaHasMore, mediaOffset, chat,
            dialogId, mediaTab, mediaItems,
        )
    }
}


/**
 * room and dialogId are fixed when the callback is built, so a different dialog needs a new
 * callback.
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
