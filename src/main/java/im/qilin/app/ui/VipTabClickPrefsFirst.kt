/*
 * Holds the preferences, scope, VIP state holders, callback, repository and context that a VIP tab
 * click needs. On invoke it hands them all to openVipTabPrefsFirst.
 */
package im.qilin.app.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ProxyNode
import im.qilin.app.data.VipMe

import kotlinx.coroutines.CoroutineScope

internal class VipTabClickPrefsFirst(
    private val `$activeVpn`: SharedPreferences,
    private val `$scope`: CoroutineScope,
    private val `$activeVip`: MutableState<VipMe?>,
    private val `$vipRefreshing`: MutableState<Boolean>,
    private val `$freeTab`: MutableState<Boolean>,
    private val `$vipNodes`: MutableState<List<ProxyNode>>,
    private val `$onVip`: () -> Unit,
    private val `$repository`: AccountRepository,
    private val `$context`: Context,
) : Function0<Unit> {
    /**
     * Arguments go out in the order the fields are declared. VipTabClickScopeFirst captures the
     * same values in another order and calls openVipTabScopeFirst, so the two argument lists do
     * not line up.
     */
    public override fun invoke()  = openVipTabPrefsFirst(`$activeVpn`, `$scope`, `$activeVip`,
        `$vipRefreshing`, `$freeTab`, `$vipNodes`, `$onVip`, `$repository`, `$context` )
}
