/*
 * Switches the tunnel to a node by stopping the current one first, then returns select's result.
 */
package im.qilin.app.ui

import android.content.Context
import im.qilin.app.data.ProxyNode
import im.qilin.app.vpn.QilinVpn

/** 停止当前隧道后切换到所选节点。 */
internal suspend fun proxySelect(ctx: Context, node: ProxyNode): Boolean {
    QilinVpn.stop(ctx)
    return QilinVpn.select(ctx, node.url)
}
