package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import im.qilin.app.data.AccountRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the new auto-accept value; if saving fails, the toggle is put back to the
 * previous value.
 */
suspend fun applyAutoAccept(
    prev: Boolean, context: Context, next: Boolean, repo: AccountRepository,
    autoAccept: MutableState<Boolean>,
) {
    val prefs = withContext(Dispatchers.IO) { saveAutoAccept(repo, next) }
    // A null result means the save failed, so the toggle goes back to the value it had before.
    if (prefs == null) {
        autoAccept.value = prev
        showToast(context, "没有保存这个设置")
    } else {
        showToast(context, if (next) "新的好友申请会自动通过" else "新的好友申请需要你手动通过")
    }
}
