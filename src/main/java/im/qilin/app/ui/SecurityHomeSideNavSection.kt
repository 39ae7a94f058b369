/*
 * Renders the security side navigation as two rows, blacklist and then two-factor verification,
 * each row running the callback passed in.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import im.qilin.app.R

/** 安全中心 · 侧边导航：仅"黑名单"+"两步验证" 两项 */
internal class SecurityHomeSideNavSection(
    private val onBlacklist: () -> Unit,
    private val onTwoFa: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // This row uses a fixed red colour rather than a `SideTone` value.
        SideNavRow(R.drawable.ic_nav_user_forbid_line, Color(0xFFE53935), "黑名单", action = onBlacklist)
        SideNavRow(R.drawable.ic_nav_shield_keyhole_line, SideTone.security, "两步验证", action = onTwoFa)
    }
}
