/*
 * Asks vipOrders for a page, passing the count of rows already held.
 */
package im.qilin.app.ui

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.VipOrder

/** 加载VIP订单，传入已有行数。 */
suspend fun loadVipOrderPage(repo: AccountRepository, rows: List<VipOrder>): AccountRepository.VipOrderPage? {
  return repo.vipOrders(rows.size)
}
