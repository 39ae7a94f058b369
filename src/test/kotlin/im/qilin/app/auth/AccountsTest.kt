/*
 * UI tests for several accounts on one device. AccountsPage shares the login-form helper and the
 * drawer opener. AccountsTest adds a second account through the drawer. AccountSwitchTest switches
 * accounts and logs out, on a StandardTestDispatcher with settle after each test. Calling
 * Servers.into more than once stores several accounts in the app's store, and the one stored last
 * is active at launch.
 */
package im.qilin.app.auth

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.rooms.Ui.NET
import im.qilin.app.rooms.Ui.await
import im.qilin.app.rooms.Ui.clickIcon
import im.qilin.app.rooms.Ui.tap
import im.qilin.app.BuildConfig
import im.qilin.app.data.PrefsSessionStore
import org.junit.Assert.assertEquals
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import im.qilin.app.rooms.Ui.settle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Several accounts on one device (A7–A9): the drawer's account list and 退出登录 in settings. */
@RunWith(AndroidJUnit4::class)
abstract class AccountsPage {
    abstract val compose: ComposeTestRule
    /**
     * Lazy because compose is an abstract property that the subclass sets only after this class
     * has initialised.
     */
    protected val form by lazy { LoginForm(compose) }
    protected val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Opens the navigation drawer through its 菜单 button.
     */
    protected fun drawer() = compose.onNodeWithContentDescription("菜单").tap()
}

@OptIn(ExperimentalTestApi::class)
class AccountsTest : AccountsPage() {
    @get:Rule override val compose = createEmptyComposeRule()

    @Test
    fun a7_addAnotherAccount() {
        Servers.into(context, "alice")
        // bob is logged in only on his own in-memory store, so alice is the only account the app
        // has at launch; bob enters through the login form.
        val bob = Servers.newUser("bob")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits for alice's dialogs to show before opening the drawer.
            form.waitForDialogs()
            drawer()
            compose.onNodeWithText("添加帐号").performClick()
            form.logIn(bob.email)
            drawer()
            // The new account is active (its email heads the drawer); the first one stays listed.
            compose.onNodeWithText(bob.email).assertExists()
            compose.onNodeWithText("alice").assertExists()
        }
    }
}

/** Switching and logging out move to another account after work on the IO dispatcher (A8, A9). */
@OptIn(ExperimentalTestApi::class)
class AccountSwitchTest : AccountsPage() {
    @get:Rule override val compose = createEmptyComposeRule(StandardTestDispatcher())
    @After fun settle() = compose.settle()

    /** Waits until [email]'s account is the active one, then shows it heading the drawer. */
    private fun activeIs(email: String) {
        // Builds a new PrefsSessionStore on every poll so it reads the stored active session, and
        // gives up after NET.
        compose.waitUntil(NET) { PrefsSessionStore(context, BuildConfig.API_BASE).session?.email == email }
        form.waitForDialogs()
        drawer()
        compose.await(hasText(email))
    }

    /** Taps [text] once it shows (through its click action: scrolling to it never settles here). */
    private fun tap(text: String) = compose.await(hasText(text)).also { compose.onAllNodes(hasText(text))[0].tap() }

    /** 设置 → 更多 → 退出登录. */
    private fun logOut() {
        tap("设置")
        // The log-out entry sits behind the 更多 icon menu.
        compose.clickIcon("更多")
        tap("退出登录")
    }

    @Test
    fun a8_switchAccounts() {
        val alice = Servers.into(context, "alice")
        // bob is stored last and so is active at launch; alice is the account to switch to.
        Servers.into(context, "bob")
        ActivityScenario.launch(MainActivity::class.java).use {
            form.waitForDialogs()
            drawer()
            tap("alice")
            activeIs(alice.email)
        }
    }

    @Test
    fun a9_logOut() {
        val alice = Servers.into(context, "alice")
        val bob = Servers.into(context, "bob")
        // Kept before logging out, so the server's answer to it can be checked afterwards.
        val bobToken = bob.session.token
        ActivityScenario.launch(MainActivity::class.java).use {
            form.waitForDialogs()
            drawer()
            // Logs out bob, the account that is active.
            logOut()
            // The other account opens.
            activeIs(alice.email)
            compose.onNodeWithText("bob").assertDoesNotExist()
            // Logging out the last account leaves the login page.
            logOut()
            compose.await(hasText("找回密码"))
        }
        // The server revoked the token.
        assertEquals(401, Servers.api().request("GET", "/v1/auth/me", null, bobToken).status)
    }
}
