package im.qilin.app.data

class ChatRepository {

    /**
     * Sealed, so a when over a result covers just Ok and Err and needs no else branch.
     */
    sealed class ListResult {
        /**
         * fromCache is true only when the caller passes it.
         */
        data class Ok(val messages: List<ChatMessageDto>, val fromCache: Boolean = false) : ListResult()
        data class Err(val status: Int, val message: String) : ListResult()
    }

    /**
     * Only joined, isPublic and memberCount are required; other fields default to empty or false,
     * so a partly known group can still be built.
     */
    data class GroupMeta(
        val joined: Boolean, val isPublic: Boolean, val memberCount: Int,
        // Cached group profile.
        val title: String = "", val admin: Boolean = false, val about: String = "",
        val handle: String = "", val numId: String = "", val avatar: String = "",
        // Cached ownership and management permissions.
        val ownerId: String = "", val canManage: Boolean = false, val membersCanInvite: Boolean = false,
        // Cached mute state: muteUntil is the group-wide mute, myMuteUntil the caller's personal mute.
        val muteUntil: String = "", val myMuteUntil: String = "",
        // Whether the privacy state in isPublic is known rather than just the default.
        val privacyKnown: Boolean = false,
    )

    /** A resolved chat id and title, plus whether it was already joined. */
    data class InviteJoin(val id: String, val title: String, val already: Boolean)

    /** A person resolved for an invite. */
    data class InvitePerson(
        val jid: String,
        // Display name shown instead of a raw identifier.
        val name: String,
        val publicId: String = "",
        val numId: String = "",
        val email: String = "",
        val planKey: String = "",
        val avatar: String = "",
    )

}
