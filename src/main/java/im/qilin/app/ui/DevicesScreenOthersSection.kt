package im.qilin.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import im.qilin.app.data.DeviceSession

internal class DevicesScreenOthersSection(
    private val others: List<DeviceSession>,
    private val loading: MutableState<Boolean>,
    private val muted: Color,
    private val sheet: MutableState<DeviceSession?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        if (loading.value) {
            DevicesLoading(muted = muted)
        } else if (others.isEmpty()) {
            DevicesEmpty(muted = muted, hint = "没有其它活跃会话")
        } else {
            others.forEach { device ->
                DeviceRow(device, onClick = remember(device) { { sheet.value = device } })
            }
        }
    }
}
