/*
 * Polls a VIP order in the background until a refreshed result is applied to the checkout state,
 * then reloads the VIP screen's plan, order and loaded states through vipScreenReload.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.ui.VipScreenContent.Companion.applyRefresh
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.VipCheckout
import im.qilin.app.data.VipOrder
import im.qilin.app.data.VipPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 定时轮询 VIP 订单状态：每 15 秒刷新一次订单，直到支付结果被应用，
 * 然后重新加载档位/订单/已开通态。
 */
internal suspend fun pollVipPayment(
    repo: AccountRepository,
    paying: VipCheckout,
    context: Context,
    checkoutState: MutableState<VipCheckout?>,
    plansState: MutableState<List<VipPlan>>,
    planKeyState: MutableState<String>,
    ordersState: MutableState<List<VipOrder>>,
    ordersMoreState: MutableState<Boolean>,
    loadedState: MutableState<Boolean>,
) {
    if (paying.mock) return // mock 订单不轮询
    while (true) {
        // The wait comes before the refresh, so the first check happens 15 seconds after the call
        // rather than immediately.
        delay(15_000L)
        // The refresh runs on the IO dispatcher so the caller's thread is not blocked.
        val result = withContext(Dispatchers.IO) {
            repo.vipRefreshOrder(paying.orderId)
        }
        // A null result or a false applyRefresh both mean another 15-second wait. There is no
        // retry limit, so the loop otherwise ends only through cancellation or an exception.
        if (result != null && result.applyRefresh(context, checkoutState)) break
    }
    // This line is reached only after the break, once applyRefresh has returned true.
    vipScreenReload(repo, plansState, planKeyState, ordersState, ordersMoreState, loadedState) // 刷新档位/订单/已开通态
}
