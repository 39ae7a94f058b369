/*
 * Friend request data holder whose jid and email default to empty strings.
 */
package im.qilin.app.data

data class FriendRequestDto(
    val id: String,
    val name: String,
    val message: String,
    val jid: String = "",
    val email: String = ""
)
