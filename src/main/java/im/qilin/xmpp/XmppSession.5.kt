package im.qilin.xmpp

import im.qilin.app.data.ChatroomWire
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.MessageBuilder
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.impl.JidCreate

class XmppSession(
    private val jid: String,
    private val scope: CoroutineScope,
    private val connectionRef: AtomicReference<XMPPConnection?>,
) {
    // XEP-0333：发送 displayed marker
    suspend fun sendDisplayed(toBare: String, originId: String, muc: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        // This uses the current connection without reconnecting, so it fails at once when offline.
        val conn = connectionRef.get() ?: return@withContext Result.failure(IllegalStateException("offline"))
        // A marker needs both a target and a message id, so blank values are rejected before
        // building.
        if (toBare.isBlank() || originId.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException("missing to/id"))
        }
        runCatching {
            val mb = MessageBuilder.buildMessage()
                .to(JidCreate.from(toBare))
                .ofType(if (muc) Message.Type.groupchat else Message.Type.chat)
                .addExtension(ChatMarkersElements.DisplayedExtension(originId))
            conn.sendStanza(mb.build())
            diag("displayed to=$toBare id=$originId muc=$muc")
        }.onFailure { e ->
            diag("displayed fail to=$toBare: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // 群聊 groupchat：经 Smack MultiUserChat 发送
    suspend fun sendGroupChat(
        roomJid: String,
        body: String,
        nick: String = jid.substringBefore("@"),
        extras: WireExtras = WireExtras(),
        id: String = UUID.randomUUID().toString(),
    ): Result<String> = withContext(Dispatchers.IO) {
        val conn = ensureConnection() ?: return@withContext Result.failure(IllegalStateException("offline"))
        runCatching {
            val roomBare = JidCreate.entityBareFrom(roomJid)
            val room = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(roomBare)
            // Chatroom JIDs are not joined here. Posting there depends only on the current role,
            // while other rooms are entered with the presence nick before sending.
            if (ChatroomWire.isRoomJid(roomJid)) {
                check(ChatroomWire.canPost(chatroomRole(roomJid))) { "当前无法在聊天室发言" }
            } else {
                enterRoom(room, presenceNick(nick))
            }
            // stanza id 自己指定，拿来在 echo 里识别自己发的那条
            val mb = MessageBuilder.buildMessage(id)
                .to(roomBare)
                .setBody(body)
                .ofType(Message.Type.groupchat)
                .addExtension(MessageRefs.originId(id))
            // Only new messages are marked as markable. A correction (non-blank replaceId) is not,
            // so no displayed marker is requested for it.
            if (extras.replaceId.isBlank()) mb.addExtension(ChatMarkersElements.MarkableExtension.INSTANCE)
            MessageRefs.extensions(extras).forEach { mb.addExtension(it) }
            if (ChatroomWire.isRoomJid(roomJid)) {
                // 先注册收集器，再发送，避免 echo 早于 nextResult 错过。
                val collector = conn.createStanzaCollector { stanza ->
                    stanza is Message &&
                        stanza.from?.asBareJid() == roomBare &&
                        (stanza.type == Message.Type.error || stanza.type == Message.Type.groupchat) &&
                        (stanza.stanzaId == id || MessageRefs.originOf(stanza) == id)
                }
                // The collector is cancelled in finally, so it is released even when sending or
                // waiting throws. A timeout or an error-type reply then surfaces as a Result
                // failure.
                try {
                    room.sendMessage(mb)
                    collector.nextResultOrThrow<Message>()
                } finally {
                    collector.cancel()
                }
            } else {
                room.sendMessage(mb)
            }
            // The returned id is both the stanza id and the origin id, so later echoes or markers
            // can be matched to it.
            id
        }
    }

    // XEP-0424：发 retract stanza 撤回消息
    suspend fun sendRetract(toBare: String, targetId: String): Result<Unit> = withContext(Dispatchers.IO) {
        val conn = connectionRef.get() ?: return@withContext Result.failure(IllegalStateException("offline"))
        runCatching {
            val isChatroom = ChatroomWire.isRoomJid(toBare)
            if (isChatroom) {
                check(ChatroomWire.canPost(chatroomRole(toBare))) { "当前无法在聊天室发言" }
            }
            // Conference-domain and chatroom targets need groupchat type. Anything else is sent as
            // a one-to-one chat.
            val type = if (toBare.contains("@conference.") || isChatroom) Message.Type.groupchat else Message.Type.chat
            val mb = MessageBuilder.buildMessage(UUID.randomUUID().toString())
                .to(JidCreate.from(toBare))
                .ofType(type)
                // 撤回目标由 retract 扩展标明，正文为固定文本
                .setBody("消息已删除")
                .addExtension(MessageRefs.retract(targetId))
            conn.sendStanza(mb.build())
        }
    }

    // MAM：拉某会话最新一条消息
    suspend fun mamPeekLatest(withBare: String): IncomingChat? {
        // MUC archives are chosen by a conference domain in the JID.
        val list = mamFetchLatest(withBare, limit = 1, muc = withBare.contains("@conference."))
        // This is null when the archive returns nothing.
        return list.lastOrNull()
    }

    // MAM 全量：拉全账号最近 limit 条消息
    suspend fun mamRecent(limit: Int = 40): List<IncomingChat> =
        mamFetchLatest("", limit, muc = false, wide = true)
}
