/*
 * Carries one dialog's fields as an immutable data class; only id, title and kind must be passed,
 * and the rest fall back to defaults.
 */
package im.qilin.app.data

/**
 * Equality and copy cover every constructor field; joined defaults to null rather than false, so
 * an unset value stays distinct from an explicit false.
 */
data class DialogDto(
    val id: String,
    val title: String,
    val kind: String,
    val peer: String = "",
    val last: String = "",
    val lastAt: String = "",
    val lastFrom: String = "",
    val unread: Int = 0,
    val system: Boolean = false,
    val locked: Boolean = false,
    val muted: Boolean = false,
    val isPublic: Boolean = false,
    val avatar: String = "",
    val planKey: String = "",
    val stranger: Boolean = false,
    val handle: String = "",
    val numId: String = "",
    val about: String = "",
    val memberCount: Int = 0,
    val subscriberCount: Int = 0,
    val ownerId: String = "",
    val joined: Boolean? = null,
)
