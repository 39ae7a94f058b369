/*
 * Supplies the settings top bar's edit button and a more button whose dropdown holds one logout
 * item. Tapping more sets moreOpen, which opens the popover, and dismissing it clears the flag.
 * Choosing logout passes scope, logoutBusy and onLogout to SettingsScreen.logout.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 编辑 + 更多 TopBar actions。更多菜单（退出登录）通过 WebPopover 下拉锚定；
 * 退出登录回调 onLogout 由外层注入。
 */
@Composable
internal fun RowScope.SettingsTopBarActions(
    onEdit: () -> Unit,
    scope: CoroutineScope,
    onLogout: suspend () -> Unit,
    moreOpen: MutableState<Boolean>,
    logoutBusy: MutableState<Boolean>,
) {
    DeckIconButton(im.qilin.app.R.drawable.ic_nav_edit, "编辑", onClick = onEdit)
    Box {
        // This click only opens the menu; closing it is left to the popover's onDismiss.
        DeckIconButton(im.qilin.app.R.drawable.ic_nav_more, "更多", onClick = { moreOpen.value = true })
        // 下拉锚定到触发按钮。
        WebPopover(
            open = moreOpen.value,
            onDismiss = { moreOpen.value = false },
            items = listOf(
                PopItem(im.qilin.app.R.drawable.ic_nav_logout_circle_r_line, "退出登录", onClick = {
                    SettingsScreen.logout(scope, logoutBusy, onLogout)
                })
            )
        )
    }
}
