/*
 * UI tests of the 会员 page against the local server, each starting from checkout. In checkout a
 * fresh user opens settings, picks 钻石 for three months, is refused for BTC and then places a USDT
 * order that shows the payment QR. The tests then confirm payment through a test billing endpoint,
 * list the order in 账单, try the simulated payment and save the QR. orders reads the user's orders
 * through AccountRepository, so server state is checked beside what the screen shows.
 */
package im.qilin.app.vip

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import im.qilin.app.MainActivity
import org.junit.After
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.Servers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ApiClient
import im.qilin.app.settings.PHONE
import im.qilin.app.settings.openSettings
import im.qilin.app.settings.tap
import im.qilin.app.settings.waitToast
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** 会员: status and plans, checkout, payment confirmation, the QR and the order history (V1–V6). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
class VipTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Assigned in checkout and closed after every test, or left null if no test reached it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    /** Opens 会员 as a fresh user and places an order for 钻石会员 × 3 months; returns the user. */
    private fun checkout(): Servers.User {
        val me = Servers.into(ApplicationProvider.getApplicationContext())
        scenario = compose.openSettings(me).first
        compose.tap("开通VIP会员")
        compose.waitUntilExactlyOneExists(hasText("钻石"), 15_000)
        compose.onNodeWithText("尚未开通会员").assertExists()
        compose.tap("钻石")
        compose.tap("3月")
        // The payable total must show before paying; the later amount checks on the QR page and in
        // 账单 rest on this order.
        compose.waitUntilExactlyOneExists(hasText("应付 $29.97"), 15_000)
        // Paying in BTC is the harmless mistake: local billing takes only USDT.
        compose.tap("btc")
        compose.tap("去支付")
        compose.waitToast("本地结算只支持 USDT")
        compose.tap("usdttrc20")
        compose.tap("去支付")
        // The QR, found by its content description, marks the order as placed.
        compose.waitUntilExactlyOneExists(hasContentDescription("收款二维码"), 15_000)
        return me
    }

    /**
     * !! fails the test if the order request returns null.
     */
    private fun orders(me: Servers.User) = AccountRepository(ApiClient(me.store.apiBase), me.store).vipOrders()!!.orders

    @Test
    fun aPlanIsBoughtAndStaysUnpaidUntilBillingConfirmsIt() {
        val me = checkout()
        // On the QR page the amount shows without the dollar sign.
        compose.onNodeWithText("应付 29.97").assertExists()
        compose.tap("我已支付，刷新状态")
        compose.waitToast("尚未到账")
        // Before billing is told anything, the order exists on the server but is still waiting.
        assertEquals("waiting", orders(me).single().status)
        // The billing test endpoint marks the single order paid; only after this does the refresh
        // report the payment.
        assertEquals(200, Servers.testCall("/v1/test/orders/${orders(me).single().id}/paid", "{}"))
        compose.tap("我已支付，刷新状态")
        compose.waitToast("支付已确认")
        // After the confirmation the status line names the new membership.
        compose.waitUntilExactlyOneExists(hasText("当前会员：钻石"), 15_000)
    }

    @Test
    fun ordersAreListedInTheBill() {
        checkout()
        compose.tap("账单")
        compose.waitUntilExactlyOneExists(hasText("钻石 · 3 个月"), 15_000)
        compose.onNodeWithText("待支付").assertExists()
        compose.onNodeWithText("$29.97 · usdttrc20").assertExists()
    }

    /** V4: a dev (mock) order offers the simulated payment, which the billing side refuses. */
    @Test
    fun aSimulatedPaymentIsRefused() {
        // Mock orders are switched on server-wide for this test only; finally switches them off
        // even on failure, so other tests see normal orders.
        assertEquals(200, Servers.testCall("/v1/test/mock-orders", """{"on":true}"""))
        try {
            val me = checkout()
            compose.tap("模拟到账（开发）")
            compose.waitToast("当前不能模拟到账")
            // The refused simulation leaves the order waiting on the server.
            assertEquals("waiting", orders(me).single().status)
        } finally {
            Servers.testCall("/v1/test/mock-orders", """{"on":false}""")
        }
    }

    @Test
    fun thePaymentQrIsSavedToTheAlbum() {
        checkout()
        compose.tap("下载到相册")
        // The toast is the only visible sign that the QR image was written.
        compose.waitToast("已保存到相册")
    }
}
