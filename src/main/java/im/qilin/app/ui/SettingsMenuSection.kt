/*
 * A composable that lists the main settings rows. The VIP row appears only when vipNow is null or
 * reports non-VIP. Each row passes its key to onOpen.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import im.qilin.app.R
import im.qilin.app.data.VipMe

/** 设置主页核心设置项区：VIP、设备、安全隐私、代理、备份、语言。 */
internal class SettingsMenuSection(
    private val vipNow: VipMe?,
    private val onOpen: (String) -> Unit,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(sideCard: ColumnScope) {
        // Each entry holds the onOpen key, the label and an icon-and-tint pair.
        val items = buildList {
            if (vipNow == null || !vipNow.vip) {
                add(Triple("vip", "开通VIP会员", R.drawable.ic_nav_vip_line to SideTone.vip))
            }
            add(Triple("devices", "设备", R.drawable.ic_nav_device_line to SideTone.device))
            add(Triple("security", "安全与隐私", R.drawable.ic_nav_lock_line to SideTone.security))
            add(Triple("proxy", "网络代理", R.drawable.ic_nav_planet_line to SideTone.proxy))
            add(Triple("keys", "密钥备份", R.drawable.ic_nav_chat_private_line to SideTone.keys))
            add(Triple("language", "语言", R.drawable.ic_nav_global_line to SideTone.language))
        }
        // With the VIP row there are six items and lastIndex is 5, so rows 0 to 4 get true.
        // Without the VIP row there are five items, and only index 4 gets false.
        items.forEachIndexed { i, (key, label, res) ->
            val (icon, tint) = res
            // 除最后一项外都为 true
            SideNavRow(icon, tint, label, i < items.lastIndex, action = { onOpen(key) })
        }
    }
}
