/*
 * Immutable profile value whose fields all default to false or empty, so it can be built with no
 * arguments.
 */
package im.qilin.app.data

data class AccountProfile(
  val profileIncomplete: Boolean = false,
  val id: String = "",
  val email: String = "",
  val displayName: String = "",
  val jid: String = "",
  val publicId: String = "",
  val bio: String = "",
  val avatar: String = "",
  val birthday: String = ""
)
