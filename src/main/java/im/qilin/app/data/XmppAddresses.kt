/*
 * Derives XMPP addresses for dialogs: whether a dialog is a group, the JID to send to, and room
 * JIDs on a fixed conference host. It also builds and compares MUC nicknames of the form
 * account~device, all reduced through mucOccupantBase.
 */
package im.qilin.app.data

/** XMPP 地址工具：群判定、room JID 解析、MUC 昵称。 */
object XmppAddresses {
    private val conferenceHost: String get() = "conference.im.localhost"

    /**
     * Any single match returns true, so an explicit kind wins even for a plain peer.
     */
    fun isGroup(dialogId: String, kind: String = "", peer: String = ""): Boolean {
        if (kind == "group" || kind == "chatroom") return true
        if (ChatroomWire.isRoomJid(peer) || ChatroomWire.isRoomJid(dialogId)) return true
        if (dialogId.startsWith("group-")) return true
        if ("@conference." in peer) return true
        if ("@conference." in dialogId) return true
        return false
    }

    /** XMPP send_to / room 操作用的完整 JID；无法得出完整 JID 时返回空串。 */
    fun resolveSendTo(dialogId: String, kind: String, peer: String): String {
        val p = peer.trim()
        if (isGroup(dialogId, kind, p)) return roomJid(p, dialogId)
        if ("@" in p) return p
        if ("@" in dialogId) return dialogId
        return ""
    }

    /** 从 peer / dialogId 得到可邀请/复制的 room@conference JID。 */
    fun roomJid(peer: String, dialogId: String = ""): String {
        val p = peer.trim()
        if ("@" in p) return p
        val local = when {
            p.isNotBlank() -> p
            dialogId.startsWith("group-") -> dialogId.removePrefix("group-")
            // This branch returns dialogId unchanged from roomJid itself.
            ChatroomWire.isRoomJid(dialogId) -> return dialogId
            "@conference." in dialogId -> dialogId.substringBefore("@")
            else -> ""
        }
        // For example, dialogId "abc" with a blank peer gives an empty result.
        if (local.isBlank()) return ""
        return "$local@$conferenceHost"
    }

    /** 群内昵称：账号部分~设备标识；同账号多端昵称稳定、JID 不同。 */
    fun mucNick(accountJid: String, resource: String): String {
        val op = mucOccupantBase(accountJid).ifBlank { "user" }
        // For example, account "alice@host" with resource "Phone-01!" gives "alice~Phone01".
        val dev = resource.replace(Regex("[^A-Za-z0-9]"), "").take(12).ifBlank { "dev" }
        return "$op~$dev"
    }

    /** 从 MUC occupant 昵称取出账号部分（去掉 ~ 之后的设备标识和 @ 之后的域）。 */
    fun mucOccupantBase(nick: String): String {
        val t = nick.trim()
        val beforeDevice = t.substringBefore('~')
        // For "bob@x~tab", cutting at '~' first gives "bob@x", then cutting at '@' gives "bob".
        val occ = beforeDevice.substringBefore('@')
        return when {
            occ.isNotBlank() -> occ
            else -> t
        }
    }

    /** 与本机账号同一用户（主账号或任一设备）。 */
    fun sameMucOccupant(nick: String, selfLocal: String): Boolean {
        val a = mucOccupantBase(nick)
        val b = mucOccupantBase(selfLocal)
        // A blank base never matches, so two empty nicks count as different occupants.
        return a.isNotBlank() && a.equals(b, ignoreCase = true)
    }

    /** 昵称为 u<数字> 且房间位于 conference./chatrooms. 域下时推出用户 JID；否则返回 roomJid。 */
    fun mucSenderJid(roomJid: String, nick: String): String {
        val base = mucOccupantBase(nick)
        val host = roomJid.substringAfter("@", "").substringBefore("/")
        return if (Regex("^u\\d+$").matches(base) &&
            (host.startsWith("conference.") || host.startsWith("chatrooms."))
        ) {
            "$base@" + host.removePrefix("conference.").removePrefix("chatrooms.")
        } else {
            roomJid
        }
    }
}
