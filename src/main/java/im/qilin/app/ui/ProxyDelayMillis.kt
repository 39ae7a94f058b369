package im.qilin.app.ui

import android.content.Context
import im.qilin.app.data.ProxyNode
import im.qilin.app.vpn.QilinVpn

/** 测量节点延迟（毫秒）。 */
internal suspend fun proxyDelayMillis(ctx: Context, node: ProxyNode): Long =
    QilinVpn.delayMillis(ctx, node.url)
