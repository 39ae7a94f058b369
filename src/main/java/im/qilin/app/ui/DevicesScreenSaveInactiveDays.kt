/*
 * Saves the session inactivity limit as a callable object. invoke first sets the caller's busy
 * state, then saves the chosen day count through the repository off the main thread. It then
 * clears busy and shows a toast for success or failure. The two MutableState fields belong to the
 * caller, which reads them to render.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class DevicesScreenSaveInactiveDays(
    private val scope: CoroutineScope,
    private val inactiveBusy: MutableState<Boolean>,
    private val context: Context,
    private val repo: AccountRepository,
    private val days: Int,
    private val inactiveDays: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        // Set before launching, so the busy state shows at once rather than after the coroutine
        // starts.
        inactiveBusy.value = true
        scope.launch {
            // savePrefs runs on the IO dispatcher, and withContext then returns to the scope's own
            // dispatcher, so the state writes below happen back there.
            val saved = withContext(Dispatchers.IO) { repo.savePrefs(sessionInactiveDays = days) }
            inactiveBusy.value = false
            // A null result means nothing was saved, so inactiveDays keeps its old value.
            if (saved != null) {
                // Takes the value the repository returned, which may differ from days.
                inactiveDays.value = saved.sessionInactiveDays
                showToast(context, "已保存")
            } else {
                showToast(context, "没有保存，请稍后重试")
            }
        }
    }
}
