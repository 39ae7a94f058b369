/*
 * Shows the proxy page: a status card, a free/VIP tab row and a list of nodes, all driven by state
 * held in remember and by the SharedPreferences file "qilin_proxy". On open, LaunchedEffect fills
 * the free list; the tabs and 测速 hand the same states to the list loaders, which write nodes and
 * delays back. A tap on a node goes through onPick, which asks for VPN consent when needed. It
 * then calls connect, which first runs proxySelect and then startProxyNode. The status card reads
 * switching, running and activeName.
 */
package im.qilin.app.ui

import android.app.Activity
import android.content.Context
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ProxyNode
import im.qilin.app.vpn.QilinVpn
import kotlinx.coroutines.launch

/**
 * 网络代理 (route "proxy"): free and VIP node lists with measured delays. Tapping a node asks for
 * VPN consent when needed, then switches the tunnel to it; 断开 stops the tunnel. The VIP tab
 * needs a membership that allows VIP nodes, otherwise onPurchaseVip opens the VIP page.
 */
@Composable
fun ProxySettingsScreen(repo: AccountRepository, onBack: () -> Unit, onPurchaseVip: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The lists start from this cache, and active_name is kept here, so the name of the last
    // connected node is still there when the page opens again.
    val prefs = remember { context.getSharedPreferences("qilin_proxy", Context.MODE_PRIVATE) }
    val knownVip = repo.vip.collectAsState()
    // Starts true to match the first load, which reads the "free" cache for both the nodes and
    // their delays.
    val free = remember { mutableStateOf(true) }
    // Passed to proxyNodeListVip as the membership it keeps between taps.
    val vip = remember { mutableStateOf(false) }
    val nodes = remember { mutableStateOf(loadCached(prefs, "free")) }
    val delays = remember { mutableStateOf(loadDelays(prefs, "free")) }
    // Bumped when the user goes back to the free tab, and handed to every list loader along with
    // nodes and delays.
    val testGeneration = remember { mutableStateOf(0) }
    // Read from QilinVpn once when the page opens; after that, only connect and 断开 change it.
    val running = remember { mutableStateOf(QilinVpn.isRunning()) }
    // An empty string when no node was ever connected, so a running tunnel then shows "已连接：" with
    // no name.
    val activeName = remember { mutableStateOf(prefs.getString("active_name", "").orEmpty()) }
    // Holds the node that was tapped while the system consent screen is open, because the result
    // callback only gets the result code.
    val pending = remember { mutableStateOf<ProxyNode?>(null) }
    // True from a tap until connect ends either way; while it is true, onPick ignores taps and 断开
    // is hidden.
    val switching = remember { mutableStateOf(false) }

    // Works in two steps: proxySelect must report success before startProxyNode runs, and either
    // failure turns switching off again.
    fun connect(node: ProxyNode) {
        switching.value = true
        scope.launch {
            val started = proxySelect(context, node)
            // Without this reset, switching would stay true and every later tap on a node would be
            // ignored.
            if (!started) {
                switching.value = false
                running.value = false
                showToast(context, "节点无法启动")
                return@launch
            }
            // The callback gets running as state and sets it from QilinVpn.isRunning(), so the
            // page shows the real service state and not just that the call returned.
            startProxyNode(context, node, running) { ctx, state ->
                state.value = QilinVpn.isRunning()
                switching.value = false
                if (state.value) {
                    activeName.value = node.name
                    // Stored only after the tunnel is seen running, so a failed attempt keeps the
                    // name of the previous node.
                    prefs.edit().putString("active_name", node.name).apply()
                    showToast(ctx, "已连接 ${node.name}")
                } else {
                    showToast(ctx, "代理没有启动")
                }
            }
        }
    }
    // The system asks once for the right to run a VPN; the chosen node starts after consent.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val node = pending.value
        // Cleared before the branch, so a later consent result can never start a node that was
        // tapped earlier.
        pending.value = null
        if (result.resultCode == Activity.RESULT_OK && node != null) connect(node) else showToast(context, "没有获得 VPN 权限")
    }
    val onPick: (ProxyNode) -> Unit = { node ->
        if (!switching.value) {
            // VpnService.prepare returns null once the app holds VPN consent, so only the first
            // connection goes through the system screen.
            val ask = VpnService.prepare(context)
            if (ask != null) {
                pending.value = node
                consent.launch(ask)
            } else {
                connect(node)
            }
        }
    }
    // Keyed on repo, so the free list loads once when the page opens and not on every
    // recomposition.
    LaunchedEffect(repo) {
        proxyNodeListFree(onPurchaseVip, repo, prefs, nodes, delays, scope, testGeneration, context, free)
    }
    Column(Modifier.fillMaxSize().background(WebColors.fill).statusBarsPadding().navigationBarsPadding()) {
        DeckTopBar("网络代理", leading = onBack) {
            // 测速 reloads whichever tab is open through proxyNodeListByTab and does not change the
            // tab.
            Text(
                "测速",
                Modifier
                    .clickable { scope.launch { proxyNodeListByTab(onPurchaseVip, repo, prefs, nodes, delays, scope, testGeneration, context, free) } }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = WebColors.blue,
                fontSize = 15.sp,
            )
        }
        Column(
            Modifier
                .padding(12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // switching is checked first, so during a switch the card reads 正在连接… even while the
            // old tunnel is still running.
            Text(
                when {
                    switching.value -> "正在连接…"
                    running.value -> "已连接：${activeName.value}"
                    else -> "未连接"
                },
                color = if (running.value) WebColors.green else WebColors.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Hidden during a switch so that stop cannot race with a start that is still under
            // way.
            if (running.value && !switching.value) {
                OutlinePill("断开", WebColors.danger, {
                    scope.launch {
                        QilinVpn.stop(context)
                        // Set without asking QilinVpn again, on the assumption that stop has ended
                        // the tunnel.
                        running.value = false
                    }
                })
            }
        }
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            ProxyTab("免费节点", free.value) {
                // A tap on the tab that is already selected does nothing. Otherwise the cached
                // list shows at once, and the refresh then replaces it in the background.
                if (!free.value) {
                    free.value = true
                    vip.value = false
                    testGeneration.value += 1
                    nodes.value = loadCached(prefs, "free")
                    delays.value = loadDelays(prefs, "free")
                    scope.launch {
                        proxyNodeListFree(onPurchaseVip, repo, prefs, nodes, delays, scope, testGeneration, context, free)
                    }
                }
            }
            ProxyTab("会员节点", !free.value) {
                // free stays true here; it turns false only when proxyNodeListVip finds a
                // membership that allows VIP nodes.
                if (free.value) {
                    scope.launch {
                        proxyNodeListVip(
                            context, onPurchaseVip, prefs, repo, knownVip, vip, testGeneration, free, nodes, delays, scope,
                        )
                    }
                }
            }
        }
        // Read once, so the count, the keys and the rows of one pass all come from the same list.
        val list = nodes.value
        LazyColumn(
            Modifier
                .weight(1f)
                .padding(12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
        ) {
            // With an empty list, items adds no rows, so this placeholder is the only item.
            if (list.isEmpty()) {
                item {
                    Text(
                        "暂无节点",
                        Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        color = WebColors.hint,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Rows are keyed by node id, so ids must be unique within a list, because LazyColumn
            // rejects duplicate keys.
            items(
                count = list.size,
                key = ProxyNodeListKeyAt({ it.id }, list),
                contentType = ProxyNodeListContentTypeAt(ProxyNodeListDefaultKey, list),
                itemContent = proxyNodeListItemContent(list, onPick, delays),
            )
        }
    }
}

/** One of the two list tabs; the selected one is filled blue. */
@Composable
private fun ProxyTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // A 999.dp corner radius makes a full pill at any height. Clipping before the background and
    // clickable keeps both the fill and the ripple inside it.
    Text(
        label,
        Modifier
            .padding(end = 8.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) WebColors.blue else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (selected) Color.White else WebColors.ink,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
