package im.qilin.xmpp

import im.qilin.app.data.ChatroomWire
import im.qilin.app.data.XmppAddresses
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.MessageBuilder
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jxmpp.jid.impl.JidCreate

class XmppSession {

    /**
     * SupervisorJob keeps one failed emit from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val connectionRef = AtomicReference<XMPPConnection?>(null)
    private val inbox = mutableListOf<ChatMessage>()

    private val _incoming = MutableSharedFlow<IncomingChat>(extraBufferCapacity = 128)

    private val _chatStates = MutableSharedFlow<IncomingChatState>(extraBufferCapacity = 64)

    // Ids of messages already delivered live, used to drop duplicates.
    private val liveIds = mutableSetOf<String>()

    /**
     * Handles one incoming stanza in a fixed order: receipt, chat state, MUC history filter,
     * emptiness check, duplicate check, then inbox copy and publish. Each early return skips every
     * later step.
     */
    private fun handleMessage(
        message: Message,
        fromBare: String,
        selfBare: String,
        selfNick: String,
        carbon: Boolean,
    ) {
        // Receipt fact MUST flow even for messages with no renderable body.
        if (emitReceiptIfAny(message, fromBare) &&
            message.body.isNullOrBlank()
        ) return
        // Chat-state notification: typing indicator and bodyless messageComposing are both out of band.
        message.extensions
            .filterIsInstance<ChatStateExtension>()
            .firstOrNull()
            ?.let { cs ->
                val from = fromBare
                // Our own chat states, such as those carried by carbons, are ignored; the JID
                // comparison ignores case.
                if (from.isNotBlank() && !from.equals(
                        selfBare,
                        ignoreCase = true
                    )
                ) {
                    // Only "composing" counts as typing; paused, active, inactive and gone all
                    // report false.
                    val composing = cs.chatState?.name == "composing"
                    scope.launch { _chatStates.emit(IncomingChatState(from, composing)) }
                    // A chat-state-only stanza stops here. With a body it goes on to be delivered
                    // as a normal message.
                    if (message.body.isNullOrBlank()) return
                }
            }
        // Never deliver the MUC history replay.
        if (message.type == Message.Type.groupchat &&
            isMucHistory(message)
        ) return
        // A retraction may arrive without a body; it is still delivered.
        val retractId = MessageRefs.retractTarget(message)
        // Trimming makes a whitespace-only body count as empty in the check below.
        var body = (message.body ?: "").trim()
        val callNotice = MessageRefs.noticeOf(message)
        val attachment = MessageRefs.fileOf(message)
        val embed = MessageRefs.linkOf(message)
        // Nothing to deliver: no body, no retraction, no notice, no file and no link.
        if (body.isEmpty() && retractId.isBlank() &&
            callNotice == null &&
            attachment == null &&
            embed == null
        ) return
        // Message id: the origin-id, else the stanza-id, else a fresh random id.
        val rawId = (MessageRefs.originOf(message).ifBlank { message.stanzaId ?: "" })
            .ifBlank { UUID.randomUUID().toString() }
        val id = rawId.toString()
        // Drop messages whose id was already delivered live.
        if (!liveIds.add(id)) return
        // Past 400 ids the set is reset to hold only this id, so duplicates are caught only among
        // ids seen since the last reset.
        if (liveIds.size > 400) { liveIds.clear(); liveIds.add(id) }
        val fromBareStr = fromBare
        val toStanza = message.to?.asBareJid()?.toString() ?: ""
        val isGroup =
            message.type == Message.Type.groupchat ||
                fromBareStr.contains("@conference.") ||
                toStanza.contains("@conference.")
        val fromResource = message.from?.resourceOrNull?.toString() ?: ""
        val convKey =
            when {
                isGroup && (fromBareStr.contains("@conference.") || ChatroomWire.isRoomJid(fromBareStr)) -> fromBareStr
                isGroup && (toStanza.contains("@conference.") || ChatroomWire.isRoomJid(toStanza)) -> toStanza
                // A 1:1 message from our own bare JID, such as a sent carbon, is filed under its
                // recipient.
                fromBareStr.equals(selfBare, ignoreCase = true) -> toStanza
                else -> fromBareStr
            }.ifBlank { fromBareStr }
        // A group row is outgoing only when the sender occupant is our nick; a 1:1 carbon is
        // outgoing only when sent from our own bare JID.
        val isSelf =
            if (isGroup) {
                XmppAddresses.sameMucOccupant(fromResource, selfNick)
            } else {
                fromBareStr.equals(selfBare, ignoreCase = true)
            }
        val displayName =
            if (isGroup &&
                fromResource.isNotBlank()
            ) {
                XmppAddresses.mucOccupantBase(fromResource)
            } else {
                // A 1:1 display name is the part of the bare JID before "@".
                fromBareStr.substringBefore("@")
            }
        // The timestamp is the local receive time, not a time carried in the stanza.
        val sentAtIso = java.time.Instant.now().toString()
        // Group rows carry the room JID, 1:1 rows the sender's bare JID.
        val recipientJid = if (isGroup) convKey else fromBareStr
        val msg =
            IncomingChat(
                id = id,
                fromBare = convKey,
                senderJid = recipientJid,
                displayName = displayName,
                body = body,
                sentAtIso = sentAtIso,
                isOutgoing = isSelf,
                isCarbon = carbon,
                editOf = MessageRefs.replaceTarget(message),
                retractTarget = retractId,
                replyTo = MessageRefs.replyOf(message),
                forwardedFrom = MessageRefs.forwardOf(message),
                protoKind = callNotice?.get("kind") ?: "",
                notice = callNotice,
                file = attachment,
                embed = embed,
            )

        // Keep a copy in the in-memory inbox before publishing.
        inbox.add(
            ChatMessage(
                id = id,
                fromJid = fromBareStr,
                toJid = toStanza,
                body = body,
                isOutgoing = false,
                sentAtIso = sentAtIso,
            ),
        )
        // Emitting in a launched coroutine keeps this method from suspending. Because the flow has
        // no replay, a message emitted with no collector is not delivered.
        scope.launch { _incoming.emit(msg) }
    }

    /** XEP-0085 typing indicator for a 1:1 conversation. Best-effort, never throws out. */
    suspend fun sendChatState(
        toBare: String,
        composing: Boolean,
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Only the current connection is read here. With none, the call returns an "offline"
            // failure and does not throw.
            val conn = connectionRef.get() ?: return@withContext Result.failure(IllegalStateException("offline"))
            runCatching {
                // Room JIDs are refused, so typing notices go only to 1:1 contacts.
                if (toBare.isBlank() || toBare.contains("@conference.")) {
                    return@runCatching Result.failure(IllegalArgumentException("not-dm"))
                }
                conn.sendStanza(
                    MessageBuilder
                        .buildMessage()
                        .to(JidCreate.bareFrom(toBare))
                        .ofType(Message.Type.chat)
                        .addExtension(ChatStateExtension(if (composing) ChatState.composing else ChatState.paused))
                        .build(),
                )
                Result.success(Unit)
            }.getOrElse { Result.failure(it) }
        }

    suspend fun sendChat(
        toBare: String,
        body: String,
        extras: WireExtras = WireExtras(),
        id: String = UUID.randomUUID().toString(),
    ): Result<String> =
        withContext(Dispatchers.IO) {
            val conn = ensureConnection() ?: return@withContext Result.failure(IllegalStateException("offline"))
            val result = runCatching {
                // The stanza id and the origin-id are the same value, and handleMessage prefers
                // the origin-id, so a copy of this message coming back is keyed by the returned
                // id.
                val builder = MessageBuilder.buildMessage(id)
                    .to(JidCreate.bareFrom(toBare))
                    .setBody(body)
                    .ofType(Message.Type.chat)
                    .addExtension(MessageRefs.originId(id))
                // Corrections of an already-sent message (replaceId non-blank) request no receipt
                // and are not markable.
                if (extras.replaceId.isBlank()) {
                    builder.addExtension(MessageRefs.receiptRequest())
                    builder.addExtension(ChatMarkersElements.MarkableExtension.INSTANCE) // XEP-0333
                }
                for (wireEx in MessageRefs.extensions(extras)) builder.addExtension(wireEx)
                conn.sendStanza(builder.build())
                diag("sendChat ok to=$toBare id=$id len=${body.length}")
                id
            }
            // onFailure hands the same Result back, so the caller gets either the id or the
            // original exception.
            result.onFailure { e -> diag("sendChat fail to=$toBare: ${e.javaClass.simpleName}: ${e.message}") }
        }
}
