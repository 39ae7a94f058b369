package im.qilin.app.data

import android.content.Context

class ChatRepository(context: Context, private val session: ClientSession) {
    /**
     * With no arguments this is a loaded, empty page: no members, nothing more to fetch, no manage
     * rights.
     */
    data class MemberPage(
        val members: List<RoomMember> = emptyList(),
        val total: Int = 0,
        val hasMore: Boolean = false,
        val canManage: Boolean = false,
        val loaded: Boolean = true,
    )

    /**
     * Only messages is required. Other fields default, with canPost, joined, commentsEnabled and
     * roleKnown true unless set otherwise.
     */
    data class OpenResult(
        val messages: List<ChatMessageDto>,
        val fromCache: Boolean = false,
        val canPost: Boolean = true,
        val joined: Boolean = true,
        val locked: Boolean = false,
        val isPublic: Boolean = false,
        val memberCount: Int = 0,
        val subscriberCount: Int = 0,
        val admin: Boolean = false,
        val canManage: Boolean = false,
        val muteUntil: String = "",
        val myMuteUntil: String = "",
        val autoDeleteHours: Int = 0,
        val clearedAt: String = "",
        val privateLocked: Boolean = false,
        val banner: String = "",
        val handle: String = "",
        val numId: String = "",
        val channelOwner: Boolean = false,
        val channelAdmin: Boolean = false,
        val membersCanInvite: Boolean = false,
        val commentsEnabled: Boolean = true,
        val systemHasMore: Boolean = false,
        val roleKnown: Boolean = true,
    )

    /**
     * card is nullable, so an invite may carry no link card.
     */
    data class PrivateInvite(
        val jid: String,
        val name: String,
        val already: Boolean,
        val card: MessageWire.LinkCard?,
    )

}
