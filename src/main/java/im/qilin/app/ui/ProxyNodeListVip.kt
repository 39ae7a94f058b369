/*
 * Opens the VIP node list. It refreshes the VIP state on the IO dispatcher and checks it with
 * allowsVip. Only then does it switch the tab state to VIP, show the cached nodes and delays, and
 * run proxyNodeListLoad with kind "vip".
 */
package im.qilin.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ProxyNode
import im.qilin.app.data.VipMe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun proxyNodeListVip(
    ctx: Context,
    onVip: () -> Unit,
    prefs: SharedPreferences,
    account: AccountRepository,
    knownVip: State<VipMe?>,
    vip: MutableState<Boolean>,
    testGeneration: MutableState<Int>,
    free: MutableState<Boolean>,
    nodes: MutableState<List<ProxyNode>>,
    delays: MutableState<Map<String, Long>>,
    scope: CoroutineScope,
) {
    // Falls back to the last known VIP state when the refresh yields nothing.
    val me = withContext(Dispatchers.IO) { account.refreshVip() } ?: knownVip.value
    if (!allowsVip(me)) {
        // When the refresh and the fallback are both null, a short toast is shown. A non-null
        // state that allowsVip rejects calls onVip instead. Either way, no tab state changes.
        if (me == null) Toast.makeText(ctx, "没有拿到会员状态", Toast.LENGTH_SHORT).show() else onVip()
        return
    }
    vip.value = true; testGeneration.value += 1; free.value = false
    // The cached lists are set before the suspending load, so stored VIP nodes and delays are
    // shown while proxyNodeListLoad runs.
    nodes.value = loadCached(prefs, "vip"); delays.value = loadDelays(prefs, "vip")
    proxyNodeListLoad(onVip, account, prefs, nodes, delays, scope, testGeneration, ctx, freeTab=free,
        kind="vip")
}
