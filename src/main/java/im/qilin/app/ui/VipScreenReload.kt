/*
 * Refreshes the membership page's data off the main thread and writes the results into the holders
 * the VIP screen reads.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.VipOrder
import im.qilin.app.data.VipPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reloads the VIP page: membership, plans and the first page of orders. The selected plan is
 * kept when it is still offered, else the first plan is picked. loaded turns true even when a
 * request failed, so the page can show its failure text.
 */
internal suspend fun vipScreenReload(
    repo: AccountRepository,
    plans: MutableState<List<VipPlan>>,
    planKey: MutableState<String>,
    orders: MutableState<List<VipOrder>>,
    ordersMore: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
) {
    // Membership is refreshed before the plans are fetched; a null plan list becomes empty.
    val fetched = withContext(Dispatchers.IO) {
        repo.refreshVip()
        repo.vipPlans()
    }
    // Passing no earlier orders asks for the first page; null means the request failed.
    val page = withContext(Dispatchers.IO) { loadVipOrderPage(repo, emptyList()) }
    plans.value = fetched.orEmpty()
    if (plans.value.none { it.planKey == planKey.value }) {
        planKey.value = plans.value.firstOrNull()?.planKey.orEmpty()
    }
    // On failure the previous orders and ordersMore are kept.
    if (page != null) {
        orders.value = page.orders
        ordersMore.value = page.hasMore
    }
    loaded.value = true
}
