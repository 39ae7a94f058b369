/*
 * Ends one device session through the repository off the main thread, then updates the shared
 * screen state from the result.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DeviceSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 终止单台会话：IO 中终止、取消菜单 busy、写回列表并关菜单，失败时 toast。 */
internal suspend fun terminateDeviceSession(
    context: Context,
    repo: AccountRepository,
    session: DeviceSession,
    sheetBusy: MutableState<Boolean>,
    devices: MutableState<List<DeviceSession>?>,
    sessionsMore: MutableState<Boolean>,
    sheet: MutableState<DeviceSession?>,
) {
    val after = withContext(Dispatchers.IO) { repo.terminate(session.sid) }
    // Cleared on both outcomes, so the menu is usable again even after a failure.
    sheetBusy.value = false
    // A non-null result is the refreshed session list. Null means nothing was ended, and only the
    // busy flag changes.
    if (after != null) {
        devices.value = after
        sessionsMore.value = false
        // Clearing the selected session closes the sheet.
        sheet.value = null
    } else {
        context.showToast("没有终止，请稍后重试")
    }
}
