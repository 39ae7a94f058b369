/*
 * Checks global search opened from the list's 搜索 icon. S1 builds a friend with a message, a second
 * user whose name contains the first, and a public channel named after it, so one query has a hit
 * in each tab. S2 opens a user hit as a chat. This rule uses the default dispatcher, unlike the
 * dialog and friend tests.
 */
package im.qilin.app.dialogs

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.CreateResult
import im.qilin.app.dialogs.Ui.NET
import im.qilin.app.dialogs.Ui.click
import im.qilin.app.dialogs.Ui.clickIcon
import im.qilin.app.dialogs.Ui.clickLast
import im.qilin.app.dialogs.Ui.typeSearch
import im.qilin.app.dialogs.Ui.unique
import im.qilin.app.dialogs.Ui.waitText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Global search (S1, S2) from the dialog list's search button. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SearchTest {
    /**
     * No settle step follows these tests, unlike the other activity tests.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** S1: one query finds my conversation, the user and their public channel; blanks search nothing. */
    @Test
    fun s1FindsConversationUserAndChannel() {
        val me = Servers.into(ApplicationProvider.getApplicationContext())
        val name = unique("zed")
        val pal = Servers.newUser(name)
        Servers.befriend(pal, me)
        Servers.say(pal, me, "searchable hello")
        // This name contains name, so the 用户 tab can find it by the same query.
        Servers.newUser(name + "b")
        // The channel is created by pal and named after name, so the query also matches it under
        // 频道. Only a Failure result stops the test.
        check(AccountRepository(Servers.api(), pal.store).createChannel("$name news", name, "", true) !is CreateResult.Failure)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitText("searchable hello")
            compose.clickIcon("搜索")
            // A query of spaces alone shows the empty prompt instead of searching.
            compose.typeSearch("   ")
            compose.waitText("输入关键词开始搜索")
            compose.typeSearch(name)
            // The first tab shows the matching message before the other tabs are opened.
            compose.waitText("searchable hello")
            compose.click("用户")
            compose.waitUntilAtLeastOneExists(hasText(name + "b"), NET)
            compose.click("频道")
            compose.waitText("$name news")
        }
    }

    /** S2: a user found by search opens as a chat. */
    @Test
    fun s2UserHitOpensChat() {
        Servers.into(ApplicationProvider.getApplicationContext())
        val name = unique("zed")
        Servers.newUser(name)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.clickIcon("搜索")
            compose.typeSearch(name)
            compose.click("用户")
            // clickLast because the search field itself shows name, so the result row is the last
            // match.
            compose.clickLast(name)
            compose.waitUntilAtLeastOneExists(hasContentDescription("语音通话"), NET)
        }
    }
}
