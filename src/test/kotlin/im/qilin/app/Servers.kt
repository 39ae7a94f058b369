/*
 * Builds users, friendships and messages on the running servers for tests. Each user gets an email
 * made unique by nanoTime and a shared counter. newUser registers and then logs in through
 * AuthRepository, using the dev codes that sendOtp returns and checking each outcome. By default
 * it uses a separate in-memory store, so the app never sees that user. into passes the app's
 * PrefsSessionStore instead, so the app finds the account when it launches.
 */
package im.qilin.app

import android.content.Context
import im.qilin.app.data.ApiClient
import im.qilin.app.data.AuthOutcome
import im.qilin.app.data.AuthRepository
import im.qilin.app.data.InMemorySessionStore
import im.qilin.app.data.OtpOutcome
import im.qilin.app.data.PrefsSessionStore
import im.qilin.app.data.SessionStore
import java.util.concurrent.atomic.AtomicInteger

/**
 * Users on the servers that stubs/start.sh runs (the REST replacement and prosody), made through the
 * app's own AuthRepository as a user would: a code, register, another code, log in.
 */
object Servers {
    /**
     * Shared counter that gives each default store its own device id and each email its own
     * suffix; being atomic, concurrent calls never get the same value.
     */
    private val seq = AtomicInteger()
    const val PASSWORD = "Qilin-pass1"

    data class User(val email: String, val store: SessionStore) {
        /**
         * Throws if the store holds no session, meaning the user was never logged in on it.
         */
        val session get() = store.session!!
    }

    fun api() = ApiClient(BuildConfig.API_BASE)

    /**
     * The cast to Sent and the !! on devCode make a refused send, or a server without dev codes,
     * throw here.
     */
    fun code(auth: AuthRepository, email: String, purpose: String): String =
        (auth.sendOtp(email, purpose) as OtpOutcome.Sent).devCode!!

    /** A new account, logged in on [store] (a second party by default; the app's store with [into]). */
    fun newUser(name: String = "user", store: SessionStore = InMemorySessionStore(BuildConfig.API_BASE,
        "device-" + seq.incrementAndGet())): User {
        val email = "$name-${System.nanoTime()}-${seq.incrementAndGet()}@example.org"
        val auth = AuthRepository(ApiClient(store.apiBase), store)
        check(auth.register(email, PASSWORD, code(auth, email, "register"), name) == AuthOutcome.RegisterOk)
        // Login asks for a new code of its own; the register code is not reused.
        check(auth.login(email, PASSWORD, code(auth, email, "login")) is AuthOutcome.Success)
        return User(email, store)
    }

    /** A new account logged in on the app's own store, as if the user had logged in before this start. */
    fun into(context: Context, name: String = "me"): User =
        newUser(name, PrefsSessionStore(context, BuildConfig.API_BASE).also { it.apiBase = BuildConfig.API_BASE })

    /** What only a test may do on the REST replacement (QILIN_TEST_SECRET, set by .ci/run). */
    fun testCall(path: String, body: String): Int {
        val c = java.net.URL(BuildConfig.API_BASE + path).openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        // When the variable is missing, the header is sent empty.
        c.setRequestProperty("X-Test-Secret", System.getenv("QILIN_TEST_SECRET").orEmpty())
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.responseCode
    }

    /** [a] asks [b] by email and [b] accepts, both through the app's repositories. */
    fun befriend(a: User, b: User) {
        // The request goes out on a's session, addressed to b's email.
        im.qilin.app.data.AccountRepository(api(), a.store).requestFriend(b.email)
        val requests = im.qilin.app.data.FriendRequestsRepository(api(), b.store)
        // single() throws unless b has exactly one incoming request; that request's id is accepted
        // on b's session.
        check(requests.accept(requests.load().incoming.single().id))
    }

    /** [from] says [text] to [to] over an XMPP session of its own. */
    fun say(from: User, to: User, text: String) = kotlinx.coroutines.runBlocking {
        // Connects with the sender's own jid and XMPP ticket. getOrThrow turns a failed connect or
        // send into a test failure.
        val x = im.qilin.xmpp.XmppSession(from.session.jid, from.session.xmppTicket)
        x.connect().getOrThrow()
        x.sendChat(to.session.jid, text).getOrThrow()
        x.disconnect()
    }
}
