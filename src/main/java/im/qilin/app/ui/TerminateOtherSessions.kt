/*
 * Ends every other device session through the repository on the IO dispatcher. On success it
 * replaces the device list and notifies the caller.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DeviceSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 终止其它设备的会话；成功后刷新列表并回调 ticket 轮换。 */
internal suspend fun terminateOtherSessions(
    onTicketRotated: () -> Unit,
    context: Context,
    repo: AccountRepository,
    devices: MutableState<List<DeviceSession>?>,
    sessionsMore: MutableState<Boolean>,
) {
    // No busy flag is set or cleared here, unlike in terminateDeviceSession.
    val after = withContext(Dispatchers.IO) { repo.terminateOthers() }
    if (after != null) {
        devices.value = after
        sessionsMore.value = false
        // Runs only after the new list is stored, and never on failure.
        onTicketRotated()
        context.showToast("已终止其它会话")
    } else {
        context.showToast("没有终止，请稍后重试")
    }
}
