/*
 * Holds one membership notice: kind, id, title and a public flag.
 */
package im.qilin.xmpp

data class MembershipNotice(val kind: String, val id: String, val title: String,
                            val isPublic: Boolean)
