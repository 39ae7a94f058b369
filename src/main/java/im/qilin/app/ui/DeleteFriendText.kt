/*
 * Renders the body text of the delete-friend confirmation dialog, inserting the title from the
 * current ChatUiState into the fixed prompt.
 */
package im.qilin.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import im.qilin.app.ui.theme.textPrimary

/**
 * 删除好友确认弹窗的正文。
 */
@Composable
internal fun DeleteFriendText(
    stateDelegate: State<im.qilin.app.ui.ChatUiState>,
) {
    // Reading stateDelegate.value here makes the text recompose whenever the state's title
    // changes.
    Text(
        text = "确定删除好友「${stateDelegate.value.title}」？\n删除后双方好友关系解除，需重新申请才能恢复。",
        color = textPrimary,
        fontSize = 15.sp,
    )
}
