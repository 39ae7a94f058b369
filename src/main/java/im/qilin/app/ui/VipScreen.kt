/*
 * Composes the membership page from remembered state holders: the plans, the selected plan key,
 * months, pay currency, orders and their paging flags, the open checkout, and a QR bitmap waiting
 * for storage permission. A LaunchedEffect fills these through initialVipReload. The derived plan,
 * allowed months and price then go with the holders into VipScreenContent. This function itself
 * draws the status card and the load-more link for the orders tab. All work starts in the
 * composition's coroutine scope, so it is cancelled when the page leaves.
 */
package im.qilin.app.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.AccountParsers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.VipCheckout
import im.qilin.app.data.VipOrder
import im.qilin.app.data.VipPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 会员 (settings/vip): current membership, then two tabs: 套餐 (plan, months and pay currency,
 * then the pay panel of the open order) and 账单 (order history, paged). A payment counts only
 * once the server reports the order paid.
 */
@Composable
fun VipScreen(repo: AccountRepository, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clip = LocalClipboardManager.current
    val vipNow = repo.vip.collectAsState()
    // Starts on "buy"; only the value "orders" shows the load-more link below.
    val tab = remember { mutableStateOf("buy") }
    val plans = remember { mutableStateOf<List<VipPlan>>(emptyList()) }
    val planKey = remember { mutableStateOf("") }
    val orders = remember { mutableStateOf<List<VipOrder>>(emptyList()) }
    val ordersMore = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val checkout = remember { mutableStateOf<VipCheckout?>(null) }
    val qrToSave = remember { mutableStateOf<Bitmap?>(null) }
    val busy = remember { mutableStateOf(false) }
    val months = remember { mutableIntStateOf(1) }
    // Starts on the first server currency name, "usdttrc20".
    val payCurrency = remember { mutableStateOf(PayCurrencies.first()) }
    // Asked only before Android 10; the parked QR is saved once the permission is granted.
    val albumPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val bmp = qrToSave.value
        // The parked bitmap is taken and cleared before the result is checked, so a denial drops
        // it and a later grant cannot save it again.
        qrToSave.value = null
        if (bmp != null) {
            if (granted) scope.launch { showAlbumSaveResult(context, bmp) } else showToast(context, "没有保存到相册")
        }
    }
    // Runs once per repository instance, and is cancelled if the page leaves before it finishes.
    LaunchedEffect(repo) {
        initialVipReload(repo, plans, planKey, orders, ordersMore, loaded)
    }
    // Null when plans are empty or the key no longer matches. In that case allowed is empty and
    // the price is 0.
    val selected = plans.value.firstOrNull { it.planKey == planKey.value }
    val allowed = selected?.allowedMonths.orEmpty()
    // A plan offers its own month counts; the choice snaps to the first one it allows.
    LaunchedEffect(selected?.planKey, allowed) {
        // With allowed [3, 6, 12] and months 1, months becomes 3; an empty list leaves months
        // unchanged.
        if (allowed.isNotEmpty() && months.intValue !in allowed) months.intValue = allowed.first()
    }
    // Price in US cents: 500 per month for 3 months gives 1500.
    val amount = (selected?.priceUsdCentsPerMonth ?: 0) * months.intValue
    val content = VipScreenContent(
        scope, repo, tab, plans, planKey, orders, ordersMore, loaded, context, clip, amount, selected,
        loadingMore, checkout, albumPermission, qrToSave, busy, allowed, months, payCurrency,
    )
    DeckScaffold(
        topBar = { DeckTopBar("会员", leading = onBack) },
        contentPadding = PaddingValues(12.dp),
    ) {
        // A null membership and an inactive one both show the not-yet-member line.
        val me = vipNow.value
        SideCard(contentPadding = PaddingValues(16.dp)) {
            Text(
                if (me?.active == true) "当前会员：${AccountParsers.vipPlanTitle(me.planKey, me.title)}" else "尚未开通会员",
                color = WebColors.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (me?.active == true && me.currentPeriodEnd.isNotBlank()) {
                Text(
                    "有效期至 ${AccountParsers.vipOrderWhen(me.currentPeriodEnd)}",
                    color = WebColors.hint,
                    fontSize = 13.sp,
                )
            }
        }
        SideCard(contentPadding = PaddingValues(bottom = 16.dp)) {
            // with(content) makes SideCard() resolve on VipScreenContent, which draws the active
            // tab from the state passed in above.
            with(content) { SideCard() }
            if (tab.value == "orders" && loaded.value && ordersMore.value && !loadingMore.value) {
                Text(
                    "加载更多",
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Set before launching, so the link leaves the composition at once and
                            // a second tap cannot start a parallel load.
                            loadingMore.value = true
                            scope.launch {
                                // The orders already shown go along with the request; on success
                                // the new page is appended, not substituted.
                                val page = withContext(Dispatchers.IO) { loadVipOrderPage(repo, orders.value) }
                                if (page != null) {
                                    orders.value = orders.value + page.orders
                                    ordersMore.value = page.hasMore
                                } else {
                                    // On failure the list and ordersMore stay as they were, so the
                                    // link comes back for a retry.
                                    showToast(context, "加载失败，请稍后重试")
                                }
                                loadingMore.value = false
                            }
                        }
                        .padding(top = 12.dp),
                    color = WebColors.blue,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
