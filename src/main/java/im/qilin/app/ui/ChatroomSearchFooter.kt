/*
 * Shows the footer under chatroom search results. While a page loads it shows a progress label. If
 * a page failed, or another page exists, it shows a retry or load-more button. If none of these
 * apply and the list is empty, it shows a no-results note. The button only writes to shared state
 * (loading, offset, retry counter, failed) that the page loader reads.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import im.qilin.app.data.DialogDto
import im.qilin.app.ui.theme.textMuted

@Composable
private fun ChatroomSearchFooter(
    loading: MutableState<Boolean>,
    offset: MutableIntState,
    failed: MutableState<Boolean>,
    nextOffset: MutableState<Int?>,
    retry: MutableIntState,
    rooms: MutableState<List<DialogDto>>,
) {
    if (loading.value) {
        // An offset of 0 means the first page, so the label tells a fresh search apart from
        // loading a further page.
        Text(
            if (offset.intValue == 0) "正在搜索…" else "正在加载…",
            modifier = Modifier.padding(16.dp),
            color = textMuted,
        )
    } else if (failed.value || nextOffset.value != null) {
        // Failure takes precedence over a pending next page, both in the click action and in the
        // button label.
        TextButton(
            onClick = {
                loading.value = true
                // A failed page is retried; otherwise advance to the next page.
                if (failed.value) retry.intValue++ else nextOffset.value?.let { offset.intValue = it }
                failed.value = false
            },
        ) {
            Text(if (failed.value) "重试" else "加载更多")
        }
    } else if (rooms.value.isEmpty()) {
        // This is reached only when nothing is loading, nothing failed, no next page exists and
        // the list is empty.
        Text("没有找到相关结果", modifier = Modifier.padding(16.dp), color = textMuted)
    }
}
