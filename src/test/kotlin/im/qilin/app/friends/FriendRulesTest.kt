/*
 * Checks, against the live server and without any UI, how AccountRepository and
 * FriendRequestsRepository turn friend-request replies into results. It also checks how
 * ChatroomWire judges, routes and reads site links.
 */
package im.qilin.app.friends

import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.Servers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ChatroomWire
import im.qilin.app.data.FriendAddResult
import im.qilin.app.data.FriendRequestsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the friend and link jobs: how the server's answers map to what the app shows. */
@RunWith(AndroidJUnit4::class)
class FriendRulesTest {
    /**
     * A fresh repository per call, scoped to the given user's store.
     */
    private fun repo(u: Servers.User) = AccountRepository(Servers.api(), u.store)

    /** Asking myself, a stranger's unknown address, a crossing request and an existing friend. */
    @Test
    fun friendRequestOutcomes() {
        val me = Servers.newUser("me")
        val pal = Servers.newUser("pal")
        // Asking yourself and asking an unknown address each fail with a fixed text.
        assertEquals(FriendAddResult.Failure("不能添加自己"), repo(me).requestFriend(me.email))
        assertEquals(FriendAddResult.Failure("没有找到这个邮箱"), repo(me).requestFriend("nobody-${System.nanoTime()}@example.org"))
        assertTrue(repo(pal).requestFriend(me.email) is FriendAddResult.Pending)
        // My request to someone who already asked me settles both at once.
        assertEquals(FriendAddResult.Accepted(pal.session.jid, "pal"), repo(me).requestFriend(pal.email))
        // already = true lets callers tell an existing friendship apart from other failures.
        assertEquals(FriendAddResult.Failure("你们已经是好友", already = true), repo(me).requestFriend(pal.email))
    }

    /** A request handled elsewhere reads as expired, not as a failure, and cannot be handled twice. */
    @Test
    fun handledRequestIsExpired() {
        val me = Servers.newUser("me")
        repo(Servers.newUser("pal")).requestFriend(me.email)
        val requests = FriendRequestsRepository(Servers.api(), me.store)
        val id = requests.load().incoming.single().id
        assertTrue(requests.reject(id))
        // A rejected request reads as Expired when acted on again, while an id that never existed
        // is Fail.
        assertEquals(FriendRequestsRepository.ActionResult.Expired, requests.action(id, "accept"))
        assertEquals(FriendRequestsRepository.ActionResult.Fail, requests.action("999999999", "accept"))
    }

    /** Only the site's own links are followed; `?account=N` picks the N-th signed-in account. */
    @Test
    fun siteLinkRules() {
        // The host must match exactly. The two-argument form names the base explicitly, as for a
        // local server. A host that merely starts with the site's host, or a non-http scheme, is
        // refused.
        assertTrue(ChatroomWire.isSiteUrl("https://messenger.example/42"))
        assertTrue(ChatroomWire.isSiteUrl("http://127.0.0.1:8380/42", "http://127.0.0.1:8380"))
        assertFalse(ChatroomWire.isSiteUrl("https://messenger.example.evil.org/42"))
        assertFalse(ChatroomWire.isSiteUrl("ftp://messenger.example/42"))
        // The link's path segment becomes the ref of /v1/route.
        assertEquals("/v1/route?ref=42", ChatroomWire.routePath("https://messenger.example/42"))
        // The link counts accounts from 1 and the result from 0, so account=2 gives 1; account=0
        // gives null.
        assertEquals(1, ChatroomWire.accountIndex("https://messenger.example/42?account=2"))
        assertNull(ChatroomWire.accountIndex("https://messenger.example/42?account=0"))
    }
}
