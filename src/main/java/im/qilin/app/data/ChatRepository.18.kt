package im.qilin.app.data

import im.qilin.app.crypto.OmemoService
import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.ForwardRef
import im.qilin.xmpp.ReplyRef
import im.qilin.xmpp.WireExtras
import java.time.Instant
import java.util.UUID

class ChatRepository(
    private val store: SessionStore,
    private val local: LocalStore? = null,
    private val runtime: SessionRuntime? = null,
) {
    /**
     * Resolved once here. It is null whenever runtime is null.
     */
    private val omemo: OmemoService? = runtime?.omemo()

    /** 发送文本：频道走频道发布，收藏夹只写本地，其余经 XMPP 发送（单聊先做 OMEMO 加密）。 */
    suspend fun sendTextPreferXmpp(
        dialogId: String,
        peerJid: String,
        text: String,
        kind: String,
        reply: ReplyRef? = null,
        forward: ForwardRef? = null,
        reuseId: String = "",
        link: MessageWire.LinkCard? = null,
    ): SendResult {
        val session = store.getSession() ?: return SendResult.Err(401, "未登录")
        val body = text.trim()
        if (body.isEmpty()) return SendResult.Err(400, "不能发送空消息")

        // A blank kind falls back to the stored dialog's kind, or "" if none is stored.
        val effectiveKind = kind.ifBlank { local?.getDialog(session.jid, dialogId)?.kind.orEmpty() }
        if (effectiveKind == "channel") {
            return sendChannelPost(dialogId, body, reuseId, link)
        }
        // Saved messages never touch the network. A blank dialogId with kind "saved" is stored
        // under "saved".
        if (effectiveKind == "saved" || dialogId == "saved") {
            val msgId = reuseId.ifBlank { UUID.randomUUID().toString() }
            val saved = dialogId.ifBlank { "saved" }
            val dto = ChatMessageDto(
                id = msgId,
                dialogId = saved,
                from = session.userId,
                fromName = session.displayName,
                body = body,
                createdAt = Instant.now().toString(),
                own = true,
                replyId = reply?.id.orEmpty(),
                replyJid = reply?.jid.orEmpty(),
                replyName = reply?.name.orEmpty(),
                replyBody = reply?.body.orEmpty(),
                forwardJid = forward?.jid.orEmpty(),
                forwardName = forward?.name.orEmpty(),
            )
            local?.apply {
                saveMessage(session.jid, dto, msgId)
                applyIncomingPreview(
                    session.jid, saved, body, dto.createdAt, session.displayName,
                    isOwn = true, preserveUnread = true, markRead = true, previewMessageId = msgId,
                )
            }
            return SendResult.Ok(dto)
        }

        val resolvedPeer = peerJid.ifBlank { resolvePeerJid(dialogId) }
        val to = XmppAddresses.resolveSendTo(dialogId, effectiveKind, resolvedPeer)
        val isGroup = XmppAddresses.isGroup(dialogId, effectiveKind, to)
        // A room address is only accepted while it is the active chatroom.
        if (ChatroomWire.isRoomJid(to) && runtime?.getActiveChatroom() != to) {
            return SendResult.Err(403, "请先进入聊天室")
        }
        if (to.isBlank()) return SendResult.Err(0, "缺少对方地址，无法发送")

        // A non-blank reuseId keeps the retry's local id and the wire origin id identical.
        val originId = reuseId.ifBlank { UUID.randomUUID().toString() }
        var localDto = ChatMessageDto(
            id = originId,
            dialogId = dialogId,
            from = session.userId,
            fromName = session.displayName,
            body = body,
            createdAt = Instant.now().toString(),
            own = true,
            replyId = reply?.id.orEmpty(),
            replyJid = reply?.jid.orEmpty(),
            replyName = reply?.name.orEmpty(),
            replyBody = reply?.body.orEmpty(),
            forwardJid = forward?.jid.orEmpty(),
            forwardName = forward?.name.orEmpty(),
        )
        // If applyTo returns null, the plain message is kept.
        if (link != null) link.applyTo(localDto)?.let { localDto = it }

        // The row is saved before any network step so the message shows at once. A retry with the
        // same reuseId targets the same row and clears its failed flag.
        local?.saveMessage(session.jid, localDto.copy(failed = false), originId)
        local?.setSendFailed(session.jid, originId, false)

        // 未认证时先等待上线，仍不在线则标记发送失败
        if (runtime == null ||
            (runtime.xmpp()?.connection()?.isAuthenticated != true && !runtime.awaitOnline())
        ) {
            local?.setSendFailed(session.jid, originId, true)
            return SendResult.Failed(localDto.copy(failed = true), "消息通道未连接，请检查网络后重试")
        }
        val xepClient = runtime.xmpp() ?: run {
            local?.setSendFailed(session.jid, originId, true)
            return SendResult.Failed(localDto.copy(failed = true), "消息通道未连接，请稍后重试")
        }

        // Only one-to-one sends are OMEMO-encrypted. Groups send the plain body. A missing service
        // or any encryption exception marks the row failed.
        val wire = if (!isGroup) {
            try {
                val service = omemo
                if (service == null) {
                    local?.setSendFailed(session.jid, originId, true)
                    return SendResult.Failed(localDto.copy(failed = true), "本机加密未就绪")
                }
                val payload = link?.payloadJson(body, reply, forward)
                    ?: MessageWire.textPayload(body, reply, forward)
                service.encryptPayload(to, payload, xepClient.connection())
            } catch (e: Exception) {
                local?.setSendFailed(session.jid, originId, true)
                return SendResult.Failed(localDto.copy(failed = true), e.message ?: "加密失败")
            }
        } else body

        val extras = WireExtras(
            reply = reply,
            forward = forward,
            linkWire = link?.wireAttrs(),
        )
        val send = if (isGroup) {
            // The group nick is the localpart of the own JID, e.g. "ann@host" gives "ann".
            xepClient.sendGroupChat(to, wire, session.jid.substringBefore("@"), extras, originId)
        } else {
            xepClient.sendChat(to, wire, extras, originId)
        }
        if (!send.isSuccess) {
            local?.setSendFailed(session.jid, originId, true)
            return SendResult.Failed(
                localDto.copy(failed = true),
                send.exceptionOrNull()?.message ?: "XMPP 发送失败",
            )
        }

        // History holds plaintext for groups and the ciphertext for one-to-one sends.
        recordHistory(originId, to, if (isGroup) body else wire, encrypted = !isGroup)
        local?.applyIncomingPreview(
            session.jid, dialogId, MessageWire.previewText(localDto), localDto.createdAt,
            session.displayName, isOwn = true, preserveUnread = true, markRead = true,
            previewMessageId = originId,
        )
        return SendResult.Ok(localDto)
    }

}
