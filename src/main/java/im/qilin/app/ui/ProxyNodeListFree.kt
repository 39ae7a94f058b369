/*
 * Loads the proxy node list for the free tab by handing every argument unchanged to
 * proxyNodeListLoad.
 */
package im.qilin.app.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ProxyNode

import kotlinx.coroutines.CoroutineScope

/**
 * Unlike proxyNodeListByTab, kind is always "free" whatever free.value holds. The free holder is
 * still passed on as freeTab.
 */
internal suspend fun proxyNodeListFree(
    onVip: () -> Unit,
    account: AccountRepository,
    prefs: SharedPreferences,
    nodes: MutableState<List<ProxyNode>>,
    delays: MutableState<Map<String, Long>>,
    scope: CoroutineScope,
    testGeneration: MutableState<Int>,
    ctx: Context,
    free: MutableState<Boolean>,
) = proxyNodeListLoad(onVip, account, prefs, nodes, delays, scope, testGeneration, ctx, freeTab=free,
    kind="free")
