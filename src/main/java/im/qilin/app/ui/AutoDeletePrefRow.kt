/*
 * Shows and changes a chat's auto-delete period in hours, where 0 means off. On entry the current
 * policy is loaded off the main thread, and the row only becomes tappable once that attempt has
 * finished. Picking a choice in the dialog writes the new hours into state at once and sets the
 * busy flag. It then hands the previous value, the busy state and the hours state to
 * setAutoDeleteHoursAndNotify in a coroutine.
 */
package im.qilin.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Choices of the auto-delete timer: label and hours (0 = off). */
private val AutoDeleteChoices = listOf("关闭" to 0, "1 天" to 24, "1 周" to 168, "1 个月" to 720)

/**
 * Chat-info row of the auto-delete timer: shows the current period (read from the server
 * policy) and opens the choices; a pick is saved at once, and a failure restores the old value.
 */
@Composable
fun AutoDeletePrefRow(dialogId: String, kind: String, peer: String, chat: ChatRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val hours = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf(false) }
    // Used as a 0/1 flag and set to 1 whether or not the load succeeded, so a failed load still
    // unlocks the row, showing "关闭" from the initial 0.
    val loaded = remember { mutableIntStateOf(0) }
    LaunchedEffect(dialogId, peer) {
        // A thrown error becomes null and leaves hours untouched; a blank peer falls back to the
        // dialog id as the lookup key.
        val p = withContext(Dispatchers.IO) { runCatching { loadAutoDeletePolicy(chat, dialogId, peer.ifBlank { dialogId }) }.getOrNull() }
        if (p != null) hours.value = p.hours
        loaded.intValue = 1
    }
    // Named choices win; otherwise whole days are shown in days and the rest in hours, e.g. 48
    // gives "2 天", 36 gives "36 小时" and 168 matches "1 周".
    val current = AutoDeleteChoices.firstOrNull { it.second == hours.value }?.first
        ?: if (hours.value % 24 == 0) "${hours.value / 24} 天" else "${hours.value} 小时"
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = !busy.value && loaded.intValue == 1) { open.value = true }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("自动删除消息", fontSize = 15.sp, color = WebColors.ink, modifier = Modifier.weight(1f))
        Text(if (busy.value) "保存中…" else current, fontSize = 14.sp, color = Color(0xFF8E8E93))
    }
    if (open.value) {
        AlertDialog(
            onDismissRequest = { open.value = false },
            title = { Text("自动删除消息") },
            text = {
                Column {
                    for ((label, value) in AutoDeleteChoices) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    open.value = false
                                    // Re-picking the current period only closes the dialog, with
                                    // no save and no busy state.
                                    if (value == hours.value) return@clickable
                                    val prev = hours.value
                                    // Optimistic update: the label switches before the save, while
                                    // busy disables the row and shows "保存中…" instead of the label.
                                    hours.value = value
                                    busy.value = true
                                    scope.launch {
                                        setAutoDeleteHoursAndNotify(value, label, context, prev, chat, dialogId, kind, peer, busy, hours)
                                    }
                                }
                                .padding(vertical = 12.dp),
                        ) { AutoDeletePrefLabel(label, value, hours) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { open.value = false }) { Text("取消") } },
        )
    }
}
