/*
 * Renders a VIP purchase panel with two tabs: one for choosing a plan, a month count and a pay
 * currency, then placing an order, and one listing past orders. VipScreenContent keeps no mutable
 * values of its own; it reads and writes MutableState holders passed in by the caller, so any
 * write here recomposes everything that observes the same holders. Clicks launch coroutines on the
 * given scope that call helpers, and those helpers receive the same holders. The busy flag is set
 * before each launch so that repeated taps are ignored. While checkoutState holds a checkout, the
 * buy tab shows a payment view instead of the picker, and applyRefresh merges refreshed order data
 * into that checkout.
 */
package im.qilin.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import im.qilin.app.data.AccountParsers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.VipCheckout
import im.qilin.app.data.VipOrder
import im.qilin.app.data.VipOrderRefresh
import im.qilin.app.data.VipPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Draws one bordered row per plan. A row is highlighted when its planKey equals selected's
 * planKey, so a null selected highlights no row. Tapping a row only reports its key through
 * setPlanKey; the caller decides what the selection becomes, and the highlight follows only when a
 * new selected is passed in.
 */
@Composable
private fun PlanPickerList(
    plans: List<VipPlan>,
    selected: VipPlan?,
    setPlanKey: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (plan in plans) {
            val on = plan.planKey == selected?.planKey
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (on) PayTint else Color.White)
                    .border(
                        1.5.dp,
                        if (on) WebColors.blue else ChipIdleBorder,
                        RoundedCornerShape(14.dp),
                    )
                    .clickable { setPlanKey(plan.planKey) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the exact key "diamond" gets the diamond drawable. Every other key,
                // including an unknown or blank one, falls back to the crown drawable.
                Image(
                    painter = painterResource(
                        if (plan.planKey == "diamond") R.drawable.vip_diamond
                        else R.drawable.vip_platinum_crown,
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.size(12.dp))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        AccountParsers.vipPlanTitle(plan.planKey, plan.title),
                        color = WebColors.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Shows the plan's monthly price, not the total for the chosen months. The
                    // total is shown separately from the amount value, below the chips.
                    Text(
                        "${AccountParsers.formatUsd(plan.priceUsdCentsPerMonth)} / 月",
                        color = WebColors.blue,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        AccountParsers.vipBenefit(plan),
                        color = Color(0xFF8A929D),
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * Shows one chip per entry in allowed, in list order, wrapping onto new lines as width runs out. A
 * chip is outlined in blue when it equals months, so a months value that is not in allowed leaves
 * every chip unselected. A tap only reports the value through setMonths.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MonthChips(
    allowed: List<Int>,
    months: Int,
    setMonths: (Int) -> Unit,
) {
    Column {
        Text(
            "购买月数",
            modifier = Modifier.padding(bottom = 8.dp),
            color = Color(0xFF8A929D),
            fontSize = 13.sp,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (m in allowed) {
                // Duplicate entries in allowed would render as separate chips, and all of them
                // would show as selected together.
                val on = m == months
                Text(
                    "${m}月",
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (on) Color.White else ChipIdleBorder.copy(alpha = 0.35f))
                        .border(
                            1.dp,
                            if (on) WebColors.blue else ChipIdleBorder,
                            RoundedCornerShape(12.dp),
                        )
                        .clickable { setMonths(m) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = WebColors.blue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Same chip pattern as MonthChips, but over the fixed PayCurrencies list. The selected chip is
 * matched by plain string equality, so a payCurrency missing from PayCurrencies, or with different
 * case, highlights no chip.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CurrencyChips(
    payCurrency: String,
    setPayCurrency: (String) -> Unit,
) {
    Column {
        Text(
            "支付币种",
            modifier = Modifier.padding(bottom = 8.dp),
            color = Color(0xFF8A929D),
            fontSize = 13.sp,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (c in PayCurrencies) {
                val on = c == payCurrency
                Text(
                    c,
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (on) Color.White else ChipIdleBorder.copy(alpha = 0.35f))
                        .border(
                            1.dp,
                            if (on) WebColors.blue else ChipIdleBorder,
                            RoundedCornerShape(12.dp),
                        )
                        .clickable { setPayCurrency(c) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = WebColors.blue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Binds the caller's state holders to one VIP panel and exposes SideCard to draw it. amount,
 * selected and allowed are plain values captured at construction, so they stay fixed for this
 * instance and only change when a new instance is built. The holders, by contrast, are shared: the
 * launched helpers receive them directly and update them after this instance has rendered.
 */
internal class VipScreenContent(
    private val scope: CoroutineScope,
    private val repo: AccountRepository,
    private val tabState: MutableState<String>,
    private val plansState: MutableState<List<VipPlan>>,
    private val planKeyState: MutableState<String>,
    private val ordersState: MutableState<List<VipOrder>>,
    private val ordersMoreState: MutableState<Boolean>,
    private val loadedState: MutableState<Boolean>,
    private val context: Context,
    private val clip: ClipboardManager,
    private val amount: Int,
    private val selected: VipPlan?,
    private val loadingMoreState: MutableState<Boolean>,
    private val checkoutState: MutableState<VipCheckout?>,
    private val albumPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val qrToSaveState: MutableState<Bitmap?>,
    private val busyState: MutableState<Boolean>,
    private val allowed: List<Int>,
    private val monthsState: MutableIntState,
    private val payCurrencyState: MutableState<String>,
) {
    /**
     * These delegated properties read and write the caller's holders directly. Assigning tab,
     * planKey, busy, months or payCurrency here updates state the caller also sees. The val
     * delegates are read-only in this class and change only through whoever holds their
     * MutableState.
     */
    private var tab by tabState
    private val plans by plansState
    private var planKey by planKeyState
    private val orders by ordersState
    private val loaded by loadedState
    private val loadingMore by loadingMoreState
    private var busy by busyState
    private var months by monthsState
    private var payCurrency by payCurrencyState

    /**
     * Renders the tab strip, a divider, then the body for the current tab; as a ColumnScope
     * extension, these stack inside the caller's Column. The orders body shows a loading line, an
     * empty line, or the list. The buy body checks, in this order: a pending checkout, not yet
     * loaded, an empty plan list, then the picker. A pending checkout therefore wins even while
     * plans are reloading.
     */
    @Composable
    fun ColumnScope.SideCard() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            // Tab keys are compared as raw strings. Any tab value other than "orders", including
            // an unexpected one, renders the buy body.
            listOf("buy" to "套餐", "orders" to "账单").forEach { (key, label) ->
                val selected = tab == key
                Text(
                    label,
                    Modifier
                        .padding(horizontal = 4.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (selected) WebColors.blue else Color.Transparent)
                        .clickable {
                            tab = key
                            // Only switching to orders triggers a reload; returning to buy reuses
                            // whatever is already in the holders. Each tap on the orders tab
                            // launches another reload, even if one is still running or the tab was
                            // already selected.
                            if (key == "orders") {
                                scope.launch {
                                    vipScreenReload(
                                        repo, plansState, planKeyState, ordersState, ordersMoreState, loadedState,
                                    )
                                }
                            }
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (selected) Color.White else Color(0xFF5C6773),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        HorizontalDivider(thickness = 1.dp, color = Color(0xFFE6E8EB))
        Column(
            Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (tab == "orders") {
                // While loaded is false, neither the list nor the empty message appears. The empty
                // message is shown only once loading has finished and the order list is empty.
                if (!loaded) {
                    Text(
                        "加载中…",
                        modifier = Modifier.fillMaxWidth(),
                        color = WebColors.hint,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                } else if (orders.isEmpty()) {
                    Text(
                        "暂无订单",
                        modifier = Modifier.fillMaxWidth(),
                        color = WebColors.hint,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    orders.forEachIndexed { index, order ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                "${AccountParsers.vipPlanTitle(order.planKey)} · ${order.months} 个月",
                                color = WebColors.ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                "${AccountParsers.formatUsd(order.amountUsdCents)} · ${order.payCurrency}",
                                color = WebColors.ink,
                                fontSize = 14.sp,
                            )
                            Text(
                                AccountParsers.vipStatusLabel(order.status),
                                color = WebColors.blue,
                                fontSize = 13.sp,
                            )
                            // A blank result from vipOrderWhen drops the time row entirely rather
                            // than leaving an empty line.
                            val createdText = AccountParsers.vipOrderWhen(order.createdAt)
                            if (createdText.isNotBlank()) {
                                Text(
                                    createdText,
                                    color = WebColors.hint,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                        // Dividers go only between entries. With three orders, dividers follow
                        // indexes 0 and 1, and none follows the last entry.
                        if (index < orders.lastIndex) {
                            HorizontalDivider(thickness = 1.dp, color = ChipIdleBorder)
                        }
                    }
                    // The loading-more line sits below the list and can only appear once loaded is
                    // true and the list is not empty.
                    if (loadingMore) {
                        Text(
                            "加载中…",
                            modifier = Modifier.fillMaxWidth(),
                            color = WebColors.hint,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                val checkout = checkoutState.value
                if (checkout != null) {
                    // Polling restarts only when orderId or mock changes. Status or address
                    // updates copied into the same checkout keep the running coroutine. When
                    // checkoutState becomes null, this branch leaves composition and Compose
                    // cancels the effect.
                    LaunchedEffect(checkout.orderId, checkout.mock) {
                        pollVipPayment(
                            repo, checkout, context, checkoutState,
                            plansState, planKeyState, ordersState, ordersMoreState, loadedState,
                        )
                    }
                    // Only these four statuses turn the status line red. Any other status,
                    // including a blank one, keeps it blue.
                    val failed = checkout.status == "partially_paid" ||
                        checkout.status == "expired" ||
                        checkout.status == "failed" ||
                        checkout.status == "refunded"
                    Text(
                        "支付 ${AccountParsers.formatUsd(checkout.amountUsdCents)}",
                        color = WebColors.ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        AccountParsers.vipNetworkHint(checkout.payCurrency),
                        color = Color(0xFF8A929D),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                    // A tap copies checkout.payAmount exactly as stored, without the label prefix
                    // shown before it.
                    Text(
                        "应付 ${checkout.payAmount}",
                        Modifier.clickable {
                            clip.setText(AnnotatedString(checkout.payAmount))
                            showToast(context, "复制成功")
                        },
                        color = WebColors.ink,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(0.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        if (checkout.expireAt.isNotBlank()) {
                            // The remembered clock resets when expireAt changes, so a refreshed
                            // deadline starts counting from the current time instead of a stale
                            // one.
                            val now = remember(checkout.expireAt) { mutableLongStateOf(System.currentTimeMillis()) }
                            // Keeps the countdown clock moving.
                            LaunchedEffect(checkout.expireAt) {
                                // The loop has no exit of its own. It stops only when the effect
                                // is cancelled, either because expireAt changes or because the
                                // block leaves composition. Each write to now recomposes the
                                // countdown about once a second.
                                while (true) {
                                    delay(1_000)
                                    setCountdownNow(now, System.currentTimeMillis())
                                }
                            }
                            // Splits the countdown text on " : ". A result with two separators
                            // gives three parts, drawn with separate grey colon glyphs between
                            // them. Text with no separator renders as a single red part with no
                            // colons.
                            val parts = AccountParsers.vipCountdown(checkout.expireAt, now.longValue).split(" : ")
                            Row(
                                Modifier
                                    .align(Alignment.CenterHorizontally)
                                    .height(36.dp)
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(Color(0xFFF4F4F5))
                                    .padding(horizontal = 16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                parts.forEachIndexed { index, part ->
                                    if (index > 0) {
                                        Text(
                                            ":",
                                            Modifier.padding(horizontal = 6.dp),
                                            color = Color(0xFFC4C8CE),
                                            fontSize = 18.sp,
                                            fontWeight = FontWeight.Medium,
                                        )
                                    }
                                    Text(
                                        part,
                                        color = Color(0xFFE24B4B),
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                        if (checkout.payAddress.isNotBlank()) {
                            // The QR bitmap is built once per payAddress and reused across
                            // recompositions. The same bitmap object is handed to saveQr when the
                            // save pill is tapped.
                            val qr = remember(checkout.payAddress) { payQrBitmap(checkout.payAddress) }
                            Image(
                                qr.asImageBitmap(),
                                "收款二维码",
                                Modifier
                                    .size(168.dp)
                                    .align(Alignment.CenterHorizontally)
                                    .clip(RoundedCornerShape(4.dp)),
                            )
                            Box(
                                Modifier
                                    .align(Alignment.CenterHorizontally)
                                    .height(36.dp)
                                    .clip(RoundedCornerShape(999.dp))
                                    .border(1.dp, WebColors.blue, RoundedCornerShape(999.dp))
                                    .clickable { saveQr(context, albumPermission, scope, qrToSaveState, qr) }
                                    .padding(horizontal = 16.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "下载到相册",
                                    color = WebColors.blue,
                                    fontSize = 14.sp,
                                )
                            }
                        }
                    }
                    // The address row appears only for a non-blank address, and a tap copies the
                    // full address to the clipboard.
                    if (checkout.payAddress.isNotBlank()) {
                        Text(
                            checkout.payAddress,
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(AddressBg)
                                .clickable {
                                    clip.setText(AnnotatedString(checkout.payAddress))
                                    showToast(context, "复制成功")
                                }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            color = WebColors.ink,
                            fontSize = 13.sp,
                        )
                    }
                    // The memo row shows a label prefix, but a tap copies only payExtra itself.
                    if (checkout.payExtra.isNotBlank()) {
                        Text(
                            "备注 ${checkout.payExtra}",
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(AddressBg)
                                .clickable {
                                    clip.setText(AnnotatedString(checkout.payExtra))
                                    showToast(context, "复制成功")
                                }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            color = WebColors.ink,
                            fontSize = 13.sp,
                        )
                    }
                    // The same expireAt also drives the countdown above. If vipOrderWhen yields
                    // blank text, for example for a blank expireAt, this deadline sentence is
                    // omitted.
                    val deadline = AccountParsers.vipOrderWhen(checkout.expireAt)
                    if (deadline.isNotBlank()) {
                        Text(
                            "请在 $deadline 前完成转账",
                            Modifier.fillMaxWidth(),
                            color = Color(0xFF8A929D),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 18.sp,
                        )
                    }
                    Text(
                        AccountParsers.vipPayStatusLine(checkout.status, checkout.providerStatus),
                        Modifier.fillMaxWidth(),
                        color = if (failed) Color(0xFFE53935) else WebColors.blue,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    OutlinePill(
                        "我已支付，刷新状态",
                        WebColors.blue,
                        {
                            // busy is checked inside the handler as well as through enabled. This
                            // drops a second tap that arrives before recomposition has disabled
                            // the pill.
                            if (busy) return@OutlinePill
                            // busy is set before the launch so the guard takes effect at once.
                            // This file never resets busy; the holder is passed to the launched
                            // helper as busyState.
                            busy = true
                            scope.launch {
                                verifyVipPayment(
                                    repo, checkout, busyState, context, checkoutState,
                                    plansState, planKeyState, ordersState, ordersMoreState, loadedState,
                                )
                            }
                        },
                        enabled = !busy,
                    )
                    // This second pill exists only when checkout.mock is true. It shares the busy
                    // flag with the refresh pill, so running either one disables both.
                    if (checkout.mock) {
                        OutlinePill(
                            if (busy) "确认中…" else "模拟到账（开发）",
                            WebColors.blue,
                            {
                                if (!busy) {
                                    busy = true
                                    scope.launch {
                                        payAndReload(
                                            repo, checkout, busyState, context, checkoutState,
                                            plansState, planKeyState, ordersState, ordersMoreState, loadedState,
                                        )
                                    }
                                }
                            },
                            enabled = !busy,
                        )
                    }
                } else if (!loaded) {
                    // This branch is reached only with no pending checkout, so a loading line
                    // never hides a payment that is in progress.
                    Text(
                        "加载中…",
                        modifier = Modifier.fillMaxWidth(),
                        color = WebColors.hint,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                } else if (plans.isEmpty()) {
                    // A plan list that is still empty after loading is reported as a failed load
                    // rather than as having no plans.
                    Text(
                        "套餐加载失败",
                        modifier = Modifier.fillMaxWidth(),
                        color = WebColors.hint,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // The three callbacks write to the caller's holders. The selected, allowed and
                    // amount shown here are fixed for this instance, so the highlight and the
                    // total follow only when a new instance is built from the updated state.
                    PlanPickerList(plans, selected) { planKey = it }
                    MonthChips(allowed, months) { months = it }
                    CurrencyChips(payCurrency) { payCurrency = it }
                    // amount is shown as given to this instance. It is not recomputed here from
                    // the chosen plan, months or currency.
                    Text(
                        "应付 ${AccountParsers.formatUsd(amount)}",
                        color = WebColors.ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // An order is placed only when a plan is selected and nothing is busy.
                    // checkoutVip receives the months and currency holders themselves, not their
                    // current values, so it reads whatever they hold when it runs.
                    val onPlace: () -> Unit = {
                        if (selected != null && !busy) {
                            busy = true
                            scope.launch {
                                checkoutVip(
                                    repo, selected, monthsState, payCurrencyState, busyState, checkoutState,
                                    plansState, planKeyState, ordersState, ordersMoreState, loadedState, context,
                                )
                            }
                        }
                    }
                    // The pill is disabled while busy or while no plan is selected, matching the
                    // guard inside onPlace.
                    OutlinePill(
                        if (busy) "下单中…" else "去支付",
                        WebColors.blue,
                        onPlace,
                        enabled = !busy && selected != null,
                    )
                }
            }
        }
    }

    companion object {
        // Returns true once the order is confirmed as paid.
        internal fun VipOrderRefresh.applyRefresh(
            context: Context,
            state: MutableState<VipCheckout?>,
        ): Boolean {
            // A paid status shows a toast, clears the checkout and returns true, even if no
            // checkout was present. In SideCard, a null checkout drops the payment view and
            // cancels its polling effect.
            if (status == "paid") {
                showToast(context, "支付已确认")
                state.value = null
                return true
            }
            // With no checkout to merge into, nothing changes and false is returned.
            val prev = state.value ?: return false
            // A blank refreshed field keeps the previous value, so a partial refresh never wipes
            // the address, amount, memo or deadline. For example, previous status "expired" with a
            // refreshed status of "failed" becomes "failed", while a blank refreshed status keeps
            // "expired". providerStatus is always taken as sent, even when blank.
            state.value = prev.copy(
                payAddress = payAddress.ifBlank { prev.payAddress },
                payAmount = payAmount.ifBlank { prev.payAmount },
                payExtra = payExtra.ifBlank { prev.payExtra },
                expireAt = expireAt.ifBlank { prev.expireAt },
                status = status.ifBlank { prev.status },
                providerStatus = providerStatus,
            )
            // Any status other than paid returns false, including failed ones; the caller only
            // learns from the merged state that the status changed.
            return false
        }

        /**
         * Writes through longValue so that readers of this state, such as the countdown in
         * SideCard, see the new time and recompose.
         */
        internal fun setCountdownNow(state: MutableLongState, value: Long) {
            state.longValue = value
        }
    }
}
