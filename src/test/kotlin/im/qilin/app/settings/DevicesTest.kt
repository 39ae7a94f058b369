/*
 * Checks the 设备 page against real server sessions. Extra logins of the same user are made outside
 * the UI and ended from the page. Each ended login's own repository is then asked for its
 * sessions. The second test picks an inactivity period on the page and reads the saved preference
 * back through the API. Each test closes the scenario returned by openSettings through use, so the
 * activity is gone before the next test.
 */
package im.qilin.app.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.Servers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ApiClient
import im.qilin.app.data.AuthOutcome
import im.qilin.app.data.AuthRepository
import im.qilin.app.data.InMemorySessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** 设备: the logged-in sessions and the auto-end of inactive ones (ST7, ST8). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
class DevicesTest {
    /**
     * An empty rule: openSettings starts the activity, and the rule only finds and drives its
     * Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Another login of [me] on a device that calls itself [label]; its repository. */
    private fun otherDevice(me: Servers.User, label: String): AccountRepository {
        // Its own in-memory store on the same API base, so this login gets a session separate from
        // [me]'s own.
        val store = InMemorySessionStore(me.store.apiBase, label)
        val auth = AuthRepository(ApiClient(store.apiBase), store)
        // Login needs the emailed code that Servers.code fetches for this repository; any outcome
        // other than Success fails the test here.
        assertTrue(auth.login(me.email, Servers.PASSWORD, Servers.code(auth, me.email, "login")) is AuthOutcome.Success)
        // reportSeen with [label] as both arguments gives the session the name that the 设备 list
        // shows and the test taps.
        return AccountRepository(ApiClient(store.apiBase), store).also { it.reportSeen(label, label) }
    }

    @Test
    fun otherDevicesAreListedAndEnded() {
        val me = Servers.into(ApplicationProvider.getApplicationContext())
        val tablet = otherDevice(me, "平板")
        val laptop = otherDevice(me, "笔记本")
        val phone = otherDevice(me, "旧手机")
        compose.openSettings(me).first.use {
            compose.tap("设备")
            compose.waitUntilExactlyOneExists(hasText("平板"), 15_000)
            compose.tap("平板")
            compose.tap("终止此会话")
            compose.waitUntilDoesNotExist(hasText("平板"), 15_000)
            // The ended login's own repository now gets null from sessions(), while the laptop's
            // row must still be listed.
            assertNull(tablet.sessions())
            compose.onNodeWithText("笔记本").assertExists()
            compose.tap("终止所有其它会话")
            // 终止 confirms ending all the other sessions.
            compose.tap("终止")
            compose.waitToast("已终止其它会话")
            compose.waitUntilExactlyOneExists(hasText("没有其它活跃会话"), 15_000)
            assertNull(laptop.sessions())
            assertNull(phone.sessions())
            // Only the current session, 本机, remains.
            compose.onNodeWithText("本机").assertExists()
        }
    }

    @Test
    fun inactiveDevicesAreEndedAfterTheChosenTime() {
        val me = Servers.into(ApplicationProvider.getApplicationContext())
        compose.openSettings(me).first.use {
            compose.tap("设备")
            compose.waitUntilExactlyOneExists(hasText("本机"), 15_000)
            compose.tap("1 周")
            compose.waitToast("已清除更久未活跃的设备")
            // A fresh repository over [me]'s store reads the saved preference from the server,
            // where 1 周 has been stored as 7 days.
            assertEquals(7, AccountRepository(ApiClient(me.store.apiBase), me.store).prefs()!!.sessionInactiveDays)
        }
    }
}
