/*
 * Captures what a VIP tab click needs, including the VIP delay map, and on invoke passes all of it
 * to openVipTabWithDelays.
 */
package im.qilin.app.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ProxyNode
import im.qilin.app.data.VipMe

import kotlinx.coroutines.CoroutineScope

/**
 * The VIP state is held twice: as a read-only State through $activeVip$delegate and as a
 * MutableState through $activeVip. Both are forwarded.
 */
internal class VipTabClickWithDelays(
    private val `$scope`: CoroutineScope,
    private val `$context`: Context,
    private val `$onVip`: () -> Unit,
    private val `$activeVpn`: SharedPreferences,
    private val `$repository`: AccountRepository,
    private val `$activeVip$delegate`: State<VipMe?>,
    private val `$activeVip`: MutableState<VipMe?>,
    private val `$vipRefreshing`: MutableState<Boolean>,
    private val `$freeTab`: MutableState<Boolean>,
    private val `$vipNodes`: MutableState<List<ProxyNode>>,
    private val `$vipDelay`: MutableState<Map<String, Long>>,
) : Function0<Unit> {
    /**
     * Each call forwards all eleven fields in the order they are declared. Nothing here reads or
     * changes them.
     */
    public override fun invoke()  = openVipTabWithDelays(`$scope`, `$context`, `$onVip`, `$activeVpn`, `$repository`,
        `$activeVip$delegate`, `$activeVip`, `$vipRefreshing`, `$freeTab`, `$vipNodes`, `$vipDelay` )
}
