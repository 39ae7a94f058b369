package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class InactiveDaysSaveAction(
    private val context: Context,
    private val repo: AccountRepository,
    private val days: Int,
    private val inactiveBusy: MutableState<Boolean>,
    private val inactiveDays: MutableState<Int>,
) {
    /**
     * The caller must set inactiveBusy to true first; this only clears it once the save returns,
     * whether or not it succeeded.
     */
    suspend operator fun invoke() {
        val saved = withContext(Dispatchers.IO) {
            repo.savePrefs(sessionInactiveDays = days)
        }
        inactiveBusy.value = false
        // A null result from savePrefs means nothing was saved, so inactiveDays stays unchanged.
        if (saved != null) {
            inactiveDays.value = saved.sessionInactiveDays
            showToast(context, "已保存")
        } else {
            showToast(context, "没有保存，请稍后重试")
        }
    }
}
