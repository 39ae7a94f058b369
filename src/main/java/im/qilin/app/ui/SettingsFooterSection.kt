/*
 * A composable footer for the settings page that renders three rows in fixed order: update check,
 * feedback and privacy terms. The update row calls its own callback, and the other two pass a
 * string key to onOpen.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import im.qilin.app.R

/** 设置主页页脚区：检查更新、留言反馈、隐私条款。 */
internal class SettingsFooterSection(
    private val onCheckUpdate: () -> Unit,
    private val onOpen: (String) -> Unit,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(sideCard: ColumnScope) {
        SideNavRow(R.drawable.ic_nav_device_line, SideTone.device, "检查更新（0.1.1）", action = onCheckUpdate)
        SideNavRow(R.drawable.ic_nav_message_2_line, SideTone.feedback, "给我们留言", action = { onOpen("feedback") })
        // The explicit false here is in the same argument position that the menu section sets to
        // false only for its last row.
        SideNavRow(R.drawable.ic_nav_shield_check_line, SideTone.privacy, "隐私条款", false, action = { onOpen("privacy") })
    }
}
