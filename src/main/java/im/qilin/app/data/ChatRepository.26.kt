package im.qilin.app.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Each repository builds its own QilinHttpClient unless one is passed in.
 */
class ChatRepository(
    private val client: QilinHttpClient = QilinHttpClient(),
) {
    // ---------- PUBLIC CHANNELS ----------

    data class ChannelMeta(
        val joined: Boolean = true,
        val isPublic: Boolean = true,
        val subscriberCount: Int = 0,
        val title: String = "",
        val about: String = "",
        val handle: String = "",
        val numId: String = "",
        val avatar: String = "",
        val locked: Boolean = false,
        val system: Boolean = false,
        val admin: Boolean = false,
        val ownerId: String = "",
        val canManage: Boolean = false,
        val membersCanInvite: Boolean = false,
        val commentsEnabled: Boolean = true,
    )
    /**
     * commentCount is a separate field from comments, so nothing here ties it to comments.size.
     */
    data class CommentPage(val comments: List<ChatMessageDto>, val commentCount: Int, val hasMore: Boolean = false)
    data class CommentSent(val message: ChatMessageDto, val commentCount: Int)

    /**
     * With its defaults, DirectoryPage() is an empty page with hasMore false.
     */
    data class DirectoryPage(val people: List<InvitePerson> = emptyList(), val hasMore: Boolean = false)

    /**
     * Sealed, so a when over Ok and Err is exhaustive without an else branch.
     */
    sealed class EditResult {
        data class Ok(val msg: ChatMessageDto) : EditResult()
        data class Err(val message: String) : EditResult()
    }

    companion object {
        /**
         * URLEncoder does form encoding, so the id stays a single path segment: "a b/c" becomes
         * "a+b%2Fc", with a space turning into "+" rather than "%20".
         */
        fun messagesPath(dialogId: String) =
            "/v1/dialogs/${URLEncoder.encode(dialogId, StandardCharsets.UTF_8.name())}/messages"

        /** Fixed sample conversation for the given dialog. */
        fun sampleMessages(dialogId: String, myUserId: String = "me"): List<ChatMessageDto> = listOf(
            ChatMessageDto(
                id = "s1",
                dialogId = dialogId,
                senderId = "peer",
                senderName = "对方",
                body = "嗨，规格看了吗？",
                createdAt = "2026-11-07T09:20:00Z",
                mine = false,
            ),
            ChatMessageDto(
                id = "s2",
                dialogId = dialogId,
                senderId = myUserId,
                senderName = "我",
                body = "看了，安卓按规格对齐。",
                createdAt = "2026-11-07T09:21:00Z",
                mine = true,
            ),
            ChatMessageDto(
                id = "s3",
                dialogId = dialogId,
                senderId = "peer",
                senderName = "对方",
                body = "明天见面？",
                createdAt = "2026-11-07T09:28:00Z",
                mine = false,
            ),
        )
    }
}
