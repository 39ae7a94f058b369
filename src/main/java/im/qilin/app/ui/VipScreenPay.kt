package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.VipCheckout
import im.qilin.app.data.VipOrder
import im.qilin.app.data.VipPlan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pays for the checkout off the main thread. On failure toasts the error; on
 *  success clears the checkout and reloads plans and orders. */
internal suspend fun payAndReload(
    repo: AccountRepository, paying: VipCheckout,
    busy: MutableState<Boolean>, context: Context,
    checkout: MutableState<VipCheckout?>,
    plans: MutableState<List<VipPlan>>, planKey: MutableState<String>,
    orders: MutableState<List<VipOrder>>, ordersMore: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
) {
    // payError runs on the IO dispatcher; a non-null result is the error message to show.
    val err = withContext(Dispatchers.IO) { simulatePay(repo, paying) }
    // Cleared on both outcomes before anything is shown, so the busy state never outlives the
    // payment call.
    busy.value = false
    if (err != null) showToast(context, err) else {
        showToast(context, "开通成功")
        // Dropped only on success; after an error the checkout stays set.
        checkout.value = null
        vipScreenReload(repo, plans, planKey, orders, ordersMore, loaded)
    }
}
