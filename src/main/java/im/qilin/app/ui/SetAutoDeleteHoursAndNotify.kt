/*
 * Saves a dialog's auto-delete period, clears busy, and toasts the outcome, restoring hours to
 * prev on failure.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setAutoDeleteHoursAndNotify(
    value: Int,
    text: String,
    context: Context,
    prev: Int,
    repository: ChatRepository,
    dialogId: String,
    kind: String,
    peer: String,
    busy: MutableState<Boolean>,
    hours: MutableState<Int>,
) {
    // The repository call runs on Dispatchers.IO; execution then resumes in the caller's context.
    val result = withContext(Dispatchers.IO) {
        repository.setAutoDeleteHours(dialogId, kind, peer, value)
    }
    busy.value = false
    if (result.isSuccess) {
        showToast(
            context,
            if (value > 0) {
                "已设置消息在${text}后自动删除"
            } else {
                "已关闭自动删除"
            },
        )
    } else {
        hours.value = prev
        // Falls back to a fixed message when the failure carries no exception message.
        showToast(context, result.exceptionOrNull()?.message ?: "设置失败")
    }
}
