package im.qilin.app.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ProxyNode
import im.qilin.app.data.VipMe

import kotlinx.coroutines.CoroutineScope

/**
 * Same captures as ProxyVpnScreenLambda8, but in a different order.
 */
internal class ProxyVpnScreenLambda10(
    private val `$scope`: CoroutineScope,
    private val `$activeVip`: MutableState<VipMe?>,
    private val `$onVip`: () -> Unit,
    private val `$repository`: AccountRepository,
    private val `$activeVpn`: SharedPreferences,
    private val `$vipRefreshing`: MutableState<Boolean>,
    private val `$freeTab`: MutableState<Boolean>,
    private val `$vipNodes`: MutableState<List<ProxyNode>>,
    private val `$context`: Context,
) : Function0<Unit> {
    /**
     * Argument order follows this class's fields, not ProxyVpnScreenLambda8's.
     */
    public override fun invoke()  = r8Lambda10(`$scope`, `$activeVip`, `$onVip`, `$repository`, `$activeVpn`,
        `$vipRefreshing`, `$freeTab`, `$vipNodes`, `$context` )
}
