package im.qilin.xmpp

import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.XMPPConnection

/**
 * Watches an individual connection for close/error and re-login, and flips the session status accordingly.
 */
class ConnectionWatcher(private val session: XmppSession, private val conn: XMPPConnection) : ConnectionListener {

    override fun connectionClosed() {
        // Only the current connection may change status, so a stale connection closing after a
        // reconnect cannot mark the live session Offline.
        if (session.connectionRef.get() === conn) {
            session.lastInboundAt.set(0)
            session._status.value = XmppStatus.Offline
        }
    }

    override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
        // Smack's automatic reconnection logged the current connection back in.
        if (session.connectionRef.get() === conn) session._status.value = XmppStatus.Online
    }

    override fun connectionClosedOnError(e: Exception?) {
        session.diag("connection closed: ${e?.message}")
        // Error closes go through the same current-connection check.
        connectionClosed()
    }
}
