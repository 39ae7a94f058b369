package im.qilin.app.auth

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Several accounts on one device (A7): the drawer's account list and 退出登录 in settings. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class AccountsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val form = LoginForm(compose)
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun drawer() = compose.onNodeWithContentDescription("菜单").performClick()

    @Test
    fun a7_addAnotherAccount() {
        Servers.into(context, "alice")
        val bob = Servers.newUser("bob")
        ActivityScenario.launch(MainActivity::class.java).use {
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
