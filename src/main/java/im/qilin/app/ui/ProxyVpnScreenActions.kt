/*
 * Every VIP tab entry point forwards to one private openVipTab. The wrappers differ only in the
 * order of their parameters, in whether an observed membership is given as a fallback and in
 * whether a delay map is restored. openVipTab gets the membership on the IO dispatcher and stores
 * it in activeVip. It then either switches the tab to the cached VIP list or sends the user to the
 * VIP page. vipRefreshing is shared by all the wrappers, so only one refresh runs at a time.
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
import kotlinx.coroutines.launch

/**
 * Opens the VIP node tab: refreshes the membership (falling back to the last known one), and when
 * it allows VIP nodes switches the tab and shows the cached VIP list (and its delays when a map is
 * given); a known non-VIP membership goes to the VIP page instead, an unknown one only toasts.
 * vipRefreshing guards against a second tap while the refresh runs.
 */
private fun openVipTab(
    scope: CoroutineScope,
    context: Context,
    onVip: () -> Unit,
    prefs: SharedPreferences,
    repository: AccountRepository,
    knownVip: VipMe?,
    activeVip: MutableState<VipMe?>,
    vipRefreshing: MutableState<Boolean>,
    freeTab: MutableState<Boolean>,
    vipNodes: MutableState<List<ProxyNode>>,
    vipDelay: MutableState<Map<String, Long>>?,
) {
    // A second tap while the refresh runs is dropped, not queued.
    if (vipRefreshing.value) return
    // Set before launch, so a tap right after this one already sees the guard.
    vipRefreshing.value = true
    scope.launch {
        // Fallback order: the fresh result, then the observed membership, then the one stored on
        // an earlier open. For example, if the refresh returns null and knownVip is null, an
        // earlier VIP membership in activeVip still opens the tab.
        val me = refreshVipInBackground(repository) ?: knownVip ?: activeVip.value
        // Reset before any branch, so the toast and VIP-page paths also allow another tap.
        vipRefreshing.value = false
        activeVip.value = me
        // allowsVip decides both the null case and the non-VIP case; the branch below only chooses
        // which message the user gets.
        if (!allowsVip(me)) {
            if (me == null) Toast.makeText(context, "没有拿到会员状态", Toast.LENGTH_SHORT).show() else onVip()
            return@launch
        }
        // The tab changes only after the membership allows it, so a denied tap leaves the free
        // list in place.
        freeTab.value = false
        vipNodes.value = loadCached(prefs, "vip")
        // With no map given, the delays on screen stay as they were.
        if (vipDelay != null) vipDelay.value = loadDelays(prefs, "vip")
    }
}

/** VIP tab tap without a delay map. */
internal fun openVipTabPrefsFirst(
    prefs: SharedPreferences,
    scope: CoroutineScope,
    activeVip: MutableState<VipMe?>,
    vipRefreshing: MutableState<Boolean>,
    freeTab: MutableState<Boolean>,
    vipNodes: MutableState<List<ProxyNode>>,
    onVip: () -> Unit,
    repository: AccountRepository,
    context: Context,
) = openVipTab(scope, context, onVip, prefs, repository, null, activeVip, vipRefreshing, freeTab, vipNodes, null)

/** VIP tab tap that also restores the cached delays and falls back to the observed membership. */
internal fun openVipTabWithDelays(
    scope: CoroutineScope,
    context: Context,
    onVip: () -> Unit,
    prefs: SharedPreferences,
    repository: AccountRepository,
    knownVip: State<VipMe?>,
    activeVip: MutableState<VipMe?>,
    vipRefreshing: MutableState<Boolean>,
    freeTab: MutableState<Boolean>,
    vipNodes: MutableState<List<ProxyNode>>,
    vipDelay: MutableState<Map<String, Long>>,
) = openVipTab(scope, context, onVip, prefs, repository, knownVip.value, activeVip, vipRefreshing, freeTab, vipNodes, vipDelay)

/** The same VIP tab tap with the captures in VipTabClickScopeFirst's order. */
internal fun openVipTabScopeFirst(
    scope: CoroutineScope,
    activeVip: MutableState<VipMe?>,
    onVip: () -> Unit,
    repository: AccountRepository,
    prefs: SharedPreferences,
    vipRefreshing: MutableState<Boolean>,
    freeTab: MutableState<Boolean>,
    vipNodes: MutableState<List<ProxyNode>>,
    context: Context,
) = openVipTab(scope, context, onVip, prefs, repository, null, activeVip, vipRefreshing, freeTab, vipNodes, null)
