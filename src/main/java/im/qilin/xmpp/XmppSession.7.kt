package im.qilin.xmpp

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

// Friend-request, presence and instant-room operations, which run their network work on the IO dispatcher.
class XmppSession(
    private val jid: String,
    private val scope: CoroutineScope,
) {
    /**
     * Starts empty; every operation returns an "offline" failure while this holds null.
     */
    private val connectionRef = AtomicReference<XMPPConnection?>(null)

    /**
     * Subscribe (add) a contact: sends `<presence type='subscribe'/>`.
     */
    suspend fun signalSubscribe(toBare: String): Result<Unit> =
        sendPresenceType(toBare, org.jivesoftware.smack.packet.Presence.Type.subscribe)

    /**
     * Decline a pending friend request from [toBare]. Sends `<presence type='unsubscribed'/>`
     * without touching the roster. Fails when offline or when the send fails.
     */
    suspend fun declineFriend(toBare: String): Result<Unit> =
        sendPresenceType(toBare, org.jivesoftware.smack.packet.Presence.Type.unsubscribed)

    /**
     * Remove a friend: drops the roster entry if there is one, then sends `unsubscribed`
     * and `unsubscribe` presences. Fails when offline or when any step throws.
     */
    suspend fun removeFriend(toBare: String): Result<Unit> = withContext(Dispatchers.IO) {
        // A null connection returns an "offline" failure before any roster or network work.
        val conn = connectionRef.get()
            ?: return@withContext Result.failure(IllegalStateException("offline"))
        try {
            val target = JidCreate.bareFrom(toBare)
            val roster = org.jivesoftware.smack.roster.Roster.getInstanceFor(conn)
            // With no roster entry, removal is skipped and both presences are still sent.
            roster.getEntry(target)?.let { roster.removeEntry(it) }
            // Steps run in order; if a send throws, later steps are skipped, but a roster removal
            // already done stays in place.
            conn.sendStanza(conn.stanzaFactory.buildPresenceStanza()
                .ofType(org.jivesoftware.smack.packet.Presence.Type.unsubscribed).to(target).build())
            conn.sendStanza(conn.stanzaFactory.buildPresenceStanza()
                .ofType(org.jivesoftware.smack.packet.Presence.Type.unsubscribe).to(target).build())
            Result.success(Unit)
        } catch (t: Throwable) { Result.failure(t) }
    }

    /**
     * Confirm a friend request and ask back: creates the roster item for [toBare] (named [name],
     * or unnamed when blank), then sends `subscribed` followed by `subscribe`.
     */
    suspend fun confirmFriend(toBare: String, name: String): Result<Unit> = withContext(Dispatchers.IO) {
        val conn = connectionRef.get()
            ?: return@withContext Result.failure(IllegalStateException("offline"))
        try {
            val target = JidCreate.bareFrom(toBare)
            val roster = org.jivesoftware.smack.roster.Roster.getInstanceFor(conn)
            // A blank or empty name is passed as null, so the roster item is created unnamed.
            roster.createItem(target, name.takeUnless { it.isBlank() }, null)
            // The contact is granted subscription first, then asked back, so one call settles both
            // directions.
            conn.sendStanza(conn.stanzaFactory.buildPresenceStanza()
                .ofType(org.jivesoftware.smack.packet.Presence.Type.subscribed).to(target).build())
            conn.sendStanza(conn.stanzaFactory.buildPresenceStanza()
                .ofType(org.jivesoftware.smack.packet.Presence.Type.subscribe).to(target).build())
            Result.success(Unit)
        } catch (t: Throwable) { Result.failure(t) }
    }

    // Sends a bare presence of the given type to toBare on the IO dispatcher, with no roster write.
    private suspend fun sendPresenceType(
        toBare: String,
        type: org.jivesoftware.smack.packet.Presence.Type,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val conn = connectionRef.get()
            ?: return@withContext Result.failure(IllegalStateException("offline"))
        // Any throwable, including a malformed JID from bareFrom, becomes a failed Result instead
        // of propagating.
        try {
            conn.sendStanza(
                conn.stanzaFactory.buildPresenceStanza()
                    .ofType(type)
                    .to(JidCreate.bareFrom(toBare))
                    .build()
            )
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Create an instant MUC at [roomJid], joining as [nick]. A failure of the create/makeInstant
     * step is only logged via diag; the call still succeeds. Fails when offline or when the
     * room JID cannot be resolved.
     */
    suspend fun createInstantRoom(roomJid: String, nick: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            val conn = connectionRef.get() ?: return@withContext Result.failure(IllegalStateException("offline"))
            try {
                val mucMgr = MultiUserChatManager.getInstanceFor(conn)
                // An unparseable roomJid throws here and is returned as a failure, so no join is
                // attempted.
                val room = mucMgr.getMultiUserChat(JidCreate.entityBareFrom(roomJid))
                // A failed create or makeInstant, including an invalid nick rejected by
                // Resourcepart.from, is only logged, and the method still returns success, for
                // example when the room already exists.
                runCatching { room.create(Resourcepart.from(nick)).makeInstant() }
                    .onFailure { diag("createRoom instant: ${it.javaClass.simpleName}: ${it.message}") }
                Result.success(Unit)
            } catch (t: Throwable) {
                Result.failure(t)
            }
        }

}
