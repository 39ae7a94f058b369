/*
 * Runs the same vipScreenReload used after a successful checkout, passing the caller's plan, plan
 * key, order and loaded states through unchanged.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.VipOrder
import im.qilin.app.data.VipPlan

/** 重新加载VIP数据。 */
suspend fun initialVipReload(repo: AccountRepository, plans: MutableState<List<VipPlan>>,
  planKey: MutableState<String>,
  orders: MutableState<List<VipOrder>>,
  ordersMore: MutableState<Boolean>,
  loaded: MutableState<Boolean>,
) {
  vipScreenReload(repo, plans, planKey, orders, ordersMore, loaded)
}
