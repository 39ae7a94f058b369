package im.qilin.app.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ProxyNode
import im.qilin.app.data.VipMe

import kotlinx.coroutines.CoroutineScope

/**
 * Same captures as VipTabClickPrefsFirst, but in a different order.
 */
internal class VipTabClickScopeFirst(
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
     * Argument order follows this class's fields, not VipTabClickPrefsFirst's.
     */
    public override fun invoke()  = openVipTabScopeFirst(`$scope`, `$activeVip`, `$onVip`, `$repository`, `$activeVpn`,
        `$vipRefreshing`, `$freeTab`, `$vipNodes`, `$context` )
}
