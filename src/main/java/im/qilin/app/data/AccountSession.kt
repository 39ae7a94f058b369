/*
 * Session value whose first five fields are required; the other three default to empty strings.
 */
package im.qilin.app.data

data class AccountSession(
  val token: String,
  val userId: String,
  val email: String,
  val displayName: String,
  val jid: String,
  val publicId: String = "",
  val xmppTicket: String = "",
  val avatar: String = ""
)
