/*
 * One contact-list entry; seed falls back to id when not given.
 */
package im.qilin.app.data

data class ContactRow(
  val id: String, val title: String, val subtitle: String, val kind: String,
  val peer: String = "", val avatar: String = "", val planKey: String = "", val seed: String = id,
)
