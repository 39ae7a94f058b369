package im.qilin.app.data

import im.qilin.app.crypto.OmemoService
import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.WireExtras
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatRepository(
    private val api: ApiClient,
    private val store: SessionStore,
    private val local: LocalStore? = null,
    private val runtime: SessionRuntime? = null,
    private val omemo: OmemoService? = null,
    private val background: CoroutineScope,
) {
    /**
     * 把发出的消息尽力上报到服务端历史：群聊房间地址不上报；未加密的 conference 会话附带 publicRoom 标识。
     * 失败静默。
     */
    private fun recordHistory(originId: String, peer: String, body: String, encrypted: Boolean) {
        if (ChatroomWire.isRoomJid(peer)) return
        val session = store.session ?: return
        val token = session.token ?: return
        val body0 = JSONObject().put("originId", originId).put("peer", peer).put("body", body).put("encrypted", encrypted)
        if (!encrypted && peer.contains("conference.")) body0.put("publicRoom", peer.substringBefore("@"))
        background.launch {
            runCatching { api.request("POST", "/v1/history", body0.toString(), token) }
            Unit
        }
    }

    /** 修改自己发出的文字消息：远端按原 id 发送更正，本地同步更新。 */
    suspend fun editText(
        dialogId: String,
        kind: String,
        peer: String,
        targetId: String,
        text: String,
    ): EditResult {
        val session = store.session ?: return EditResult.Err("未登录")
        val newBody = text.trim()
        if (newBody.isEmpty()) return EditResult.Err("不能发送空消息")
        val old = local?.message(session.jid, targetId) ?: return EditResult.Err("消息不存在")
        if (!old.mine || old.deleted) return EditResult.Err("不能编辑这条消息")
        if (old.fileId.isNotBlank()) return EditResult.Err("媒体消息不能编辑")
        val xmppRuntime = runtime ?: return EditResult.Err("消息通道未连接，请检查网络后重试")
        val xmpp0 = xmppRuntime.xmpp()
        val connection = xmpp0?.connection()
        if (connection == null || !connection.isAuthenticated) {
            if (!xmppRuntime.awaitOnline()) return EditResult.Err("消息通道未连接，请检查网络后重试")
        }
        // Fetch the client again because awaitOnline may have brought up a different connection
        // than the one checked above.
        val xmpp = xmppRuntime.xmpp() ?: return EditResult.Err("消息通道未连接，请稍后重试")
        val raw = if (peer.isBlank()) resolvePeerJid(dialogId) else peer
        val sendTo = XmppAddresses.resolveSendTo(dialogId, kind, raw)
        val isGroup = XmppAddresses.isGroup(dialogId, kind, sendTo)
        if (sendTo.isBlank()) return EditResult.Err("缺少对方地址，无法发送")
        // Group bodies go out as plain text. Direct chats are encrypted with OMEMO, and an
        // encryption error returns before anything is sent.
        val wire = if (isGroup) {
            newBody
        } else {
            try {
                val service = omemo ?: return EditResult.Err("本机加密未就绪")
                service.encryptPayload(sendTo, MessageWire.textPayload(newBody), xmpp.connection())
            } catch (e: Exception) {
                return EditResult.Err(e.message ?: "加密失败")
            }
        }
        val send = WireExtras(targetId)
        val correctionId = UUID.randomUUID().toString()
        // Register the correction id before sending so a reply arriving during the send can
        // already be matched to targetId. If the send fails, it is forgotten again.
        xmppRuntime.noteCorrection(correctionId, targetId)
        val sent = if (isGroup) {
            xmpp.sendGroupChat(sendTo, wire, session.jid.substringBefore("@"), send, correctionId)
        } else {
            xmpp.sendChat(sendTo, wire, send, correctionId)
        }
        if (sent.isFailure) {
            xmppRuntime.forgetCorrection(correctionId)
            return EditResult.Err("没有改成功，请稍后重试")
        }
        // Without a local store, return a copy of the old message marked as edited.
        val edited = local?.applyEdit(session.jid, targetId, newBody) ?: old.copy(body = newBody, edited = true)
        if (!ChatroomWire.isRoomJid(sendTo)) {
            // Post the history under the original message id, so the server entry is replaced. For
            // direct chats the posted body is the encrypted wire text.
            val body = JSONObject().put("originId", targetId).put("peer", sendTo).put("body", wire)
            background.launch {
                val token = session.token ?: return@launch
                runCatching { api.request("POST", "/v1/history", body.toString(), token) }
            }
        }
        return EditResult.Ok(edited)
    }
}
