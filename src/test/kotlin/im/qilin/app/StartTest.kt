package im.qilin.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The program's start: MainActivity → AppNav picks the first page from the stored session. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun withoutASessionTheLoginPageShows() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("找回密码").assertExists()
        }
    }

    @Test
    fun withAStoredSessionTheDialogsListShows() {
        Servers.into(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use {
            // The title turns from "连接中…" to "麒麟" once SessionRuntime is online with the login's ticket.
            compose.waitUntilExactlyOneExists(hasText("麒麟"), 20_000)
            compose.onNodeWithText("找回密码").assertDoesNotExist()
        }
    }
}
