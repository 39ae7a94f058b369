/*
 * Ties one node to a pick callback, so invoking it calls onPick with that node.
 */
package im.qilin.app.ui

import im.qilin.app.data.ProxyNode

internal class ProxyNodeListPick(
    private val `$onPick`: (ProxyNode) -> Unit,
    private val `$node`: ProxyNode,
) : Function0<Unit> {
    public override fun invoke()  = `$onPick`(`$node` )
}
