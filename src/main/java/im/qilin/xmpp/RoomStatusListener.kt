package im.qilin.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.UserStatusListener

/**
 * A room-scoped status listener. When the room is destroyed, we record the roomJid and
 * remove the listener since we no longer need it.
 */
class RoomStatusListener(
    private val session: XmppSession,
    private val roomJid: String,
    private val muc: MultiUserChat,
) : UserStatusListener {

    override fun roomDestroyed(alternateMuc: MultiUserChat?, password: String?, reason: String?) {
        // Record the room so it can later be recognised as destroyed.
        session.destroyedChatrooms.add(roomJid)
        // A destroyed room has no further status to report, so the listener detaches itself.
        muc.removeUserStatusListener(this)
    }
}
