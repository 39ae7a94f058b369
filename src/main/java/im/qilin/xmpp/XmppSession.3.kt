package im.qilin.xmpp

import java.time.Instant
import kotlinx.coroutines.launch
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements
import org.json.JSONObject

class XmppSession {

    // Headline messages carry room, history, membership and channel notices
    // as a prefixed JSON payload in the body.
    private fun handleHeadline(message: Message) {
        // A null body becomes empty, matches no prefix and is ignored.
        val raw = message.body?.trim().orEmpty()
        when {
            raw.startsWith("qilin-room:") -> {
                // Malformed JSON drops the notice without error.
                val json = runCatching { JSONObject(raw.removePrefix("qilin-room:")) }.getOrNull() ?: return
                val notice = RoomProfileNotice(
                    json.optString("kind"),
                    json.optString("id"),
                    json.optString("dialogId"),
                    if (json.has("avatar")) json.optString("avatar") else "",
                )
                // A room notice is kept if either id or dialogId is set.
                if (notice.id.isBlank() && notice.dialogId.isBlank()) return
                scope.launch { _roomProfiles.emit(notice) }
            }

            raw.startsWith("qilin-history:") -> {
                val json = runCatching { JSONObject(raw.removePrefix("qilin-history:")) }.getOrNull() ?: return
                // Only clears scoped to "me" are emitted; any other scope is ignored.
                if (json.optString("scope") != "me") return
                val peer = json.optString("peer")
                val clearedAt = json.optString("clearedAt")
                if (peer.isNotBlank() && clearedAt.isNotBlank()) {
                    scope.launch { _selfClears.emit(SelfClearNotice(peer, clearedAt)) }
                }
            }

            raw.startsWith("qilin-membership:") -> {
                val json = runCatching { JSONObject(raw.removePrefix("qilin-membership:")) }.getOrNull() ?: return
                val notice = MembershipNotice(
                    json.optString("kind"),
                    json.optString("id"),
                    json.optString("title"),
                    json.optBoolean("public"),
                )
                if (notice.id.isBlank()) return
                scope.launch { _memberships.emit(notice) }
            }

            raw.startsWith("qilin-channel:") -> {
                val json = runCatching { JSONObject(raw.removePrefix("qilin-channel:")) }.getOrNull() ?: return
                val media = json.opt("media")
                // A missing postId falls back to id, and a missing timestamp falls back to
                // createdAt, then the current time. A JSON object media value is re-serialized, a
                // string is kept, and any other type becomes empty.
                val notice = ChannelNotice(
                    json.optString("channelId"),
                    json.optString("postId").ifBlank { json.optString("id") },
                    json.optLong("seq"),
                    json.optString("body"),
                    json.optString("author"),
                    json.optString("at")
                        .ifBlank { json.optString("createdAt") }
                        .ifBlank { Instant.now().toString() },
                    json.optString("kind").ifBlank { "post" },
                    when (media) {
                        is JSONObject -> media.toString()
                        is String -> media
                        else -> ""
                    },
                    json.opt("authorId")?.toString().orEmpty(),
                    json.optInt("views", 0),
                    json.optInt("commentCount", 0),
                )
                if (notice.channelId.isBlank()) return
                scope.launch { _channelNotices.emit(notice) }
            }
        }
    }

    // Emits a receipt for a chat marker or delivery receipt; returns whether one was found.
    private fun emitReceiptIfAny(message: Message, fromBare: String): Boolean {
        if (fromBare.isBlank()) return false

        fun idOf(element: String, namespace: String): String? {
            val marker: ChatMarkersElements.ChatMarkerExtensionWithId? = when (element) {
                "displayed" -> message.getExtension(ChatMarkersElements.DisplayedExtension::class.java)
                    ?: message.extensions.filterIsInstance<ChatMarkersElements.DisplayedExtension>().firstOrNull()
                "received" -> message.getExtension(ChatMarkersElements.ReceivedExtension::class.java)
                    ?: message.extensions.filterIsInstance<ChatMarkersElements.ReceivedExtension>().firstOrNull()
                else -> null
            }
            if (marker is ChatMarkersElements.DisplayedExtension) {
                return marker.id.takeIf { it.isNotBlank() }
            }
            if (marker is ChatMarkersElements.ReceivedExtension) {
                return marker.id.takeIf { it.isNotBlank() }
            }
            // This is reached when no typed marker extension is present, as for urn:xmpp:receipts.
            val extension = message.getExtensionElement(element, namespace) ?: return null
            val attribute = (extension as? StandardExtensionElement)?.getAttributeValue("id")
            if (!attribute.isNullOrBlank()) return attribute
            // Fall back to reading the id attribute from the serialized element.
            val xml = runCatching { extension.toXML().toString() }.getOrNull().orEmpty()
            // The word boundary skips attributes like msgid, so <received id='abc'/> yields "abc"
            // but msgid='x' alone yields null.
            return Regex("\\bid=[\"']([^\"']+)[\"']").find(xml)
                ?.groupValues
                ?.getOrNull(1)
                ?.takeIf { it.isNotBlank() }
        }

        val displayedId = idOf("displayed", "urn:xmpp:chat-markers:0")
        // A displayed marker wins over any received marker, so the received lookups only run when
        // no displayed id was found.
        val receivedId = if (displayedId != null) {
            null
        } else {
            // The chat-markers received element is tried first, then the delivery receipt element
            // in the urn:xmpp:receipts namespace.
            idOf("received", "urn:xmpp:chat-markers:0") ?: idOf("received", "urn:xmpp:receipts")
        }
        val (id, kind) = when {
            !displayedId.isNullOrBlank() -> displayedId to "displayed"
            !receivedId.isNullOrBlank() -> receivedId to "received"
            else -> return false
        }
        // The emit runs on a launched coroutine, so this returns true before delivery completes.
        scope.launch { _receipts.emit(IncomingReceipt(id, fromBare, kind)) }
        return true
    }
}
