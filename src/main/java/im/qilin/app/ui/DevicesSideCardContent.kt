/*
 * Renders a Compose side card of radio-style rows, one per InactiveOptions entry, for the
 * inactivity period after which device sessions are ended. Tapping a row saves that choice through
 * the repository on the IO dispatcher. The shared inactiveBusy flag guards the save, and the saved
 * value is then written back into inactiveDays.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 设备页侧卡：不活跃多少天后自动终止会话的选项列表。 */
internal class DevicesSideCardContent(
    private val muted: Color,
    private val scope: CoroutineScope,
    private val repo: AccountRepository,
    private val context: Context,
    private val inactiveDays: MutableState<Int>,
    private val inactiveBusy: MutableState<Boolean>,
) {
    /**
     * Declared as an operator invoke on ColumnScope, so it can only be called inside a Column's
     * content, where the caption and rows stack vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            "若不活跃达到",
            Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp),
            color = muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        // Each entry is destructured into the day count to save and the label to show. A row
        // counts as selected only when its days equal the stored inactiveDays, so no row is marked
        // if the stored value is not among the options.
        InactiveOptions.forEach { (days, label) ->
            val selected = inactiveDays.value == days
            // A row is clickable only while no save is running and it is not already chosen. For
            // example, with inactiveDays at 7, the row for 7 ignores taps.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = !inactiveBusy.value && !selected,
                    ) {
                        // Raised before the coroutine starts, so every row is disabled on the next
                        // recomposition until the save returns.
                        inactiveBusy.value = true
                        scope.launch {
                            // Moves the repository call onto the IO dispatcher. The code after it
                            // resumes on the scope's own context, where the state writes happen.
                            val m = withContext(Dispatchers.IO) { repo.savePrefs(sessionInactiveDays = days) }
                            // Cleared on success and on failure alike, before the result is
                            // checked.
                            inactiveBusy.value = false
                            if (m != null) {
                                // Stores the value the repository returned rather than the tapped
                                // days, so the selection shows what was actually saved.
                                inactiveDays.value = m.sessionInactiveDays
                                // days<=0 表示关闭，不提示
                                if (m.sessionInactiveDays > 0) context.showToast("已清除更久未活跃的设备")
                            } else {
                                // A null result means the save failed, and inactiveDays keeps its
                                // previous value.
                                context.showToast("设置失败，请稍后重试")
                            }
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                RadioGlyph(selected)
                Spacer(Modifier.width(14.dp))
                Text(
                    label,
                    color = Color(0xFF1C2430),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
