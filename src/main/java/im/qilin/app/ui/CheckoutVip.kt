/*
 * Submits a VIP checkout for one plan with the chosen month count and pay currency, then applies
 * the result. Ok stores the checkout and calls vipScreenReload with the plan and order states;
 * Fail shows its message as a toast.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.VipCheckout
import im.qilin.app.data.VipOrder
import im.qilin.app.data.VipPayResult
import im.qilin.app.data.VipPlan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 结账：调用 vipCheckout 并处理结果。 */
suspend fun checkoutVip(repo: AccountRepository, plan: VipPlan,
  months: MutableIntState,
  payCurrency: MutableState<String>,
  busy: MutableState<Boolean>,
  checkout: MutableState<VipCheckout?>,
  plans: MutableState<List<VipPlan>>,
  planKey: MutableState<String>,
  orders: MutableState<List<VipOrder>>,
  ordersMore: MutableState<Boolean>,
  loaded: MutableState<Boolean>,
  context: Context,
): Unit {
  // Only the repository call runs on the IO dispatcher; the state writes below run after
  // withContext returns, back on the caller's dispatcher.
  val result = withContext(Dispatchers.IO) {
    repo.vipCheckout(plan.planKey, months.intValue, payCurrency.value)
  }
  busy.value = false
  when (result) {
    is VipPayResult.Ok -> {
      checkout.value = result.checkout
      vipScreenReload(repo, plans, planKey, orders, ordersMore, loaded)
    }
    is VipPayResult.Fail -> showToast(context, result.message)
  }
}
