package im.qilin.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import im.qilin.app.data.DeviceSession

/**
 * Shows the current-session rows and the action to end all other sessions, but never ends any
 * session itself.
 */
internal class DevicesScreenCurrentSection(
    private val current: List<DeviceSession>,
    private val others: List<DeviceSession>,
    private val loading: MutableState<Boolean>,
    private val muted: Color,
    private val confirmAll: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Loading wins over list contents: while it is true, neither the rows nor the empty hint
        // are shown.
        if (loading.value) {
            DevicesLoading(muted = muted)
        } else if (current.isEmpty()) {
            DevicesEmpty(muted = muted, hint = "无法识别当前会话")
        } else {
            // Current-session rows get a null click handler, so they cannot be selected.
            current.forEach { device ->
                DeviceRow(device, null)
            }
        }

        // The end-all row appears only once loading is done and at least one other session exists.
        if (loading.value.not() && others.isNotEmpty()) {
            HorizontalDivider(color = WebColors.rowLine)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember { { confirmAll.value = true } })
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(CircleShape)
                        .background(WebColors.danger.copy(alpha = 0.10f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // No content description, because the text beside it already labels the row.
                    Image(
                        painter = painterResource(id = R.drawable.ic_nav_user_forbid_line),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        colorFilter = ColorFilter.tint(WebColors.danger),
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text(text = "终止所有其它会话", color = WebColors.danger, fontSize = 16.sp)
            }
        }
    }
}
