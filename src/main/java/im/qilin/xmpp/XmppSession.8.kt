package im.qilin.xmpp

import im.qilin.app.data.ChatroomWire
import im.qilin.app.data.XmppAddresses
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.muc.UserStatusListener
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

// Chatroom operations: inviting a guard, joining and leaving a room, reading a member's role,
// and the companion helpers that check message history and development hosts.
class XmppSession(
    private val jid: String,
    private val host: String,
    private val resource: String,
    private val scope: CoroutineScope,
    internal val connectionRef: AtomicReference<XMPPConnection?>,
    internal val destroyedChatrooms: ConcurrentHashMap.KeySetView<String, Boolean>,
) {

    // Room whose status listener is currently registered, together with that listener.
    private var chatroomListener: Pair<MultiUserChat, UserStatusListener>? = null

    suspend fun inviteGuard(roomJid: String, guardJid: String): Result<Unit> = withContext(Dispatchers.IO) {
        // With no connection this returns a failure instead of throwing, so callers always get a
        // Result.
        val conn = connectionRef.get() ?: return@withContext Result.failure(IllegalStateException("offline"))
        runCatching {
            val muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(JidCreate.entityBareFrom(roomJid))
            val guard = JidCreate.entityBareFrom(guardJid)
            // Granting admin is best effort; the invite is sent either way.
            runCatching { muc.grantAdmin(guard) }
            muc.invite(guard, "")
        }
    }

    fun wasChatroomDestroyed(roomJid: String): Boolean = roomJid in destroyedChatrooms

    suspend fun joinMuc(roomJid: String, nick: String): Result<Unit> = withContext(Dispatchers.IO) {
        val conn = connectionRef.get() ?: return@withContext Result.failure(IllegalStateException("offline"))
        runCatching {
            val muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(JidCreate.entityBareFrom(roomJid))
            if (ChatroomWire.isRoomJid(roomJid)) {
                // Rooms in destroyedChatrooms are refused before any listener is added or join is
                // attempted.
                check(roomJid !in destroyedChatrooms) { "\u804a\u5929\u5ba4\u5df2\u89e3\u6563" }
                val listener = object : UserStatusListener {
                    override fun roomDestroyed(alternateMUC: MultiUserChat?, reason: String?) {
                        // Records the destruction so later joins fail fast, then unregisters
                        // itself because the room cannot fire again.
                        destroyedChatrooms.add(roomJid)
                        muc.removeUserStatusListener(this)
                    }
                }
                muc.addUserStatusListener(listener)
                // Only one room's status listener is kept. The previous one is removed after the
                // new one is registered.
                chatroomListener?.let { (oldMuc, oldListener) -> oldMuc.removeUserStatusListener(oldListener) }
                chatroomListener = muc to listener
            }
            // Plain nicknames join too but register no destruction listener.
            enterRoom(muc, presenceNick(nick))
        }
    }

    fun chatroomRole(roomJid: String): String? {
        val conn = connectionRef.get() ?: return null
        if (!conn.isAuthenticated) return null
        val muc = MultiUserChatManager.getInstanceFor(conn)
            .getMultiUserChat(JidCreate.entityBareFrom(roomJid))
        // The nickname is null until the room has been joined, so no occupant lookup is possible.
        val nick = muc.nickname ?: return null
        if (!muc.isJoined) return null
        return muc.getOccupant(JidCreate.entityFullFrom("$roomJid/$nick"))?.role?.name
    }

    suspend fun leaveChatroom(roomJid: String) = withContext(Dispatchers.IO) {
        val conn = connectionRef.get() ?: return@withContext
        if (!conn.isAuthenticated) return@withContext
        val muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(JidCreate.entityBareFrom(roomJid))
        // A failed leave is ignored so the listener is still cleared.
        runCatching { muc.leave() }
        chatroomListener?.let { (oldMuc, oldListener) -> oldMuc.removeUserStatusListener(oldListener) }
        chatroomListener = null
    }

    private fun presenceNick(requested: String): String {
        val localPart = jid.substringBefore("@")
        // A blank nick, or one equal to the account's local part in any case, is replaced. For
        // "alice@host", "ALICE" becomes XmppAddresses.mucNick(jid, resource).
        return if (requested.isBlank() || requested.equals(localPart, ignoreCase = true)) {
            XmppAddresses.mucNick(jid, resource)
        } else {
            requested
        }
    }

    private fun enterRoom(muc: MultiUserChat, nick: String) {
        if (muc.isJoined) return
        // No history is replayed on entry. Re-entering an already joined room is a no-op.
        val config = muc.getEnterConfigurationBuilder(Resourcepart.from(nick)).requestNoHistory().build()
        muc.join(config)
    }

    companion object {
        fun isDevPlainHost(host: String): Boolean = host in setOf("127.0.0.1", "localhost", "10.0.2.2") ||
            host.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))

        /**
         * A message counts as history if it carries a delayed-delivery element, found either by
         * lookup or among its extensions.
         */
        fun isMucHistory(message: Message): Boolean = listOf(
            DelayInformation.from(message),
        ).any { it != null } || message.extensions.any { it is DelayInformation }
    }
}
