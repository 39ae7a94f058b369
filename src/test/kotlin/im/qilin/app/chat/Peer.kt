/*
 * Stands up a second signed-in client for chat tests. Construction starts collecting receipts,
 * connects the XMPP session and then publishes the OMEMO device over that connection, so a Peer is
 * ready to send and receive once its constructor returns. shown() reads what arrived, decrypted,
 * and close() stops the receipt collector before disconnecting.
 */
package im.qilin.app.chat

import android.content.Context
import im.qilin.app.Servers
import im.qilin.app.crypto.OmemoDeviceStore
import im.qilin.app.crypto.OmemoService
import im.qilin.xmpp.XmppSession
import im.qilin.xmpp.IncomingReceipt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The friend on the other side of a 1:1 chat: an XMPP session of their own with their encryption
 * device published, as the app does once online.
 */
internal class Peer(val user: Servers.User, context: Context) : AutoCloseable {
    val omemo = OmemoService(user.store, OmemoDeviceStore(context)) { Servers.api() }
    val xmpp = XmppSession(user.session.jid, user.session.xmppTicket)
    val jid get() = user.session.jid

    /** Receipts (delivered, displayed) the friend got for their messages. */
    val receipts = java.util.concurrent.CopyOnWriteArrayList<IncomingReceipt>()
    private val scope = CoroutineScope(Dispatchers.IO)

    init {
        // The collector runs on the IO scope until close cancels it, and it is started before
        // connect.
        scope.launch { xmpp.receipts.collect { receipts += it } }
        // A failed connect rethrows here, so construction fails instead of leaving a Peer with no
        // connection.
        runBlocking { xmpp.connect().getOrThrow() }
        // Publishing needs the live connection, so it can only follow a successful connect.
        omemo.publish(xmpp.connection()!!)
    }

    /** What the peer's app would show for the messages it received. */
    fun shown(): List<String> = synchronized(xmpp.inbox) { xmpp.inbox.toList() }.map { omemo.displayBody(it.body) }

    /**
     * Blocks the caller until the send completes and rethrows a failed send.
     */
    fun say(to: Servers.User, text: String) = runBlocking { xmpp.sendChat(to.session.jid, text).getOrThrow() }

    override fun close() {
        scope.cancel()
        xmpp.disconnect()
    }
}
