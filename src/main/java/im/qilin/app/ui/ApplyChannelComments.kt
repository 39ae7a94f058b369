/*
 * Finishes a channel comments toggle. It runs the repository call on the IO dispatcher and drops
 * the result if a newer toggle has changed commentsGen[0]. Otherwise it writes the outcome into
 * the shared Compose state.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyChannelComments(
    gen: Int,
    commentsGen: IntArray,
    chat: ChatRepository,
    dialogId: String,
    enable: Boolean,
    onCommentsEnabledChanged: (Boolean) -> Unit,
    commentsOn: MutableState<Boolean>,
    commentsPending: MutableState<Boolean>,
    channelMeta: MutableState<ChatRepository.ChannelMeta?>,
    context: Context,
) {
    val res = withContext(Dispatchers.IO) {
        chat.setChannelCommentsEnabled(dialogId, enable)
    }
    // 忽略已过期请求的结果
    if (gen != commentsGen[0]) return
    // On success the returned value, not enable, becomes the state, and channelMeta stays null if
    // it was null. On failure the switch goes back to the opposite of the requested value.
    res.fold(
        onSuccess = { final ->
            commentsOn.value = final
            commentsPending.value = false
            channelMeta.value = channelMeta.value?.copy(commentsEnabled = final)
            onCommentsEnabledChanged.invoke(final)
        },
        onFailure = { e ->
            commentsOn.value = !enable
            commentsPending.value = false
            showToast(context, e.message ?: "设置失败")
        },
    )
}
