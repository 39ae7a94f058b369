/*
 * Lists outgoing friend requests read-only: every row shows the same fixed pending status and has
 * no click handler and no actions. An empty list shows a placeholder message instead.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qilin.app.data.FriendRequestDto

@Composable
internal fun OutgoingRequestsContent(
    outgoing: MutableState<List<FriendRequestDto>>,
    token: String?,
) {
    val rows = outgoing.value
    if (rows.isEmpty()) {
        RequestsEmpty("暂无待对方验证的申请")
    } else {
        rows.forEachIndexed { index, row ->
            RequestRow(
                row = row,
                status = "等待对方验证",
                last = index == outgoing.value.lastIndex,
                token = token,
                onClick = null,
            )
        }
    }
}
