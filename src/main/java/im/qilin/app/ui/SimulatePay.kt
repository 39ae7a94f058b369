package im.qilin.app.ui

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.VipCheckout

/** 请求模拟支付该订单，返回错误信息。 */
internal suspend fun simulatePay(repo: AccountRepository, paying: VipCheckout): String? =
    repo.vipSimulatePay(paying.orderId)
