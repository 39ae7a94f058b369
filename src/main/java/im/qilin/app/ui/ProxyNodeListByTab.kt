/*
 * Loads the proxy node list for the tab selected right now by handing every argument unchanged to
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
 * The kind is read from free once, when the call starts: true gives "free" and false gives "vip".
 * If free changes later, this call keeps the kind it started with.
 */
internal suspend fun proxyNodeListByTab(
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
    kind=if (free.value) "free" else "vip")
