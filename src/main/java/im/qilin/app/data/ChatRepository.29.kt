package im.qilin.app.data

class ChatRepository {

    data class RoomMember(
        val userId: String,
        val jid: String,
        val name: String,
        val avatar: String = "",
        val publicId: String = "",
        val owner: Boolean = false,
        val admin: Boolean = false,
        val muteUntil: String = ""
    )

    data class RoomPreview(
        val isPublic: Boolean = false,
        val joined: Boolean? = null,
        val title: String = "",
        val about: String = "",
        val handle: String = "",
        val numId: String = "",
        val memberCount: Int = 0,
        val subscriberCount: Int = 0,
        val ownerId: String = ""
    )

    data class RoomStorage(
        val isOwner: Boolean = false,
        val paidActive: Boolean = true
    )

    /**
     * Ok and Failed both carry the message DTO, but Err carries only a status code and text.
     */
    sealed class SendResult {
        data class Ok(val message: ChatMessageDto) : SendResult()
        data class Err(val status: Int, val message: String) : SendResult()
        data class Failed(val message: ChatMessageDto, val reason: String) : SendResult()
    }
}
