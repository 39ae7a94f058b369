/*
 * Runs one order refresh on demand and clears the busy flag. It then reloads the VIP screen if the
 * result was applied, or explains the outcome in a toast.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.ui.VipScreenContent.Companion.applyRefresh
import im.qilin.app.data.AccountParsers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.VipCheckout
import im.qilin.app.data.VipOrder
import im.qilin.app.data.VipPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 手工校验：立刻刷新一次订单，未生效时用 toast 说明订单状态。 */
internal suspend fun verifyVipPayment(
    repo: AccountRepository,
    paying: VipCheckout,
    busyState: MutableState<Boolean>,
    context: Context,
    checkoutState: MutableState<VipCheckout?>,
    plansState: MutableState<List<VipPlan>>,
    planKeyState: MutableState<String>,
    ordersState: MutableState<List<VipOrder>>,
    ordersMoreState: MutableState<Boolean>,
    loadedState: MutableState<Boolean>,
) {
    // This runs on the IO dispatcher with no delay, unlike pollVipPayment, so the check happens at
    // once.
    val result = withContext(Dispatchers.IO) { repo.vipRefreshOrder(paying.orderId) }
    // The busy flag is cleared before branching, so it resets whether the refresh failed, applied
    // or did not apply.
    busyState.value = false
    // A null result from vipRefreshOrder is treated as a failed request.
    if (result == null) {
        showToast(context, "刷新失败")
    } else if (result.applyRefresh(context, checkoutState)) {
        vipScreenReload(repo, plansState, planKeyState, ordersState, ordersMoreState, loadedState)
    } else {
        // The toast text comes from the order's status and provider status.
        showToast(context, AccountParsers.vipPayRefreshToast(result.status, result.providerStatus))
    }
}
