package im.qilin.app.data.local

import androidx.room.Entity

/**
 * Метаданные диалога — список чатов.
 * Строка под аккаунтом: UPSERT по (accountJid, dialogId).
 */
@Entity(tableName = "dialogs", primaryKeys = ["accountJid", "dialogId"])
data class DialogMetaEntity(
    val accountJid: String,
    val dialogId: String,
    val title: String = "",
    val kind: String = "chat",
    val peer: String = "",
    val last: String = "",
    val lastAt: String = "",
    val lastFrom: String = "",
    val unread: Int = 0,
    val readAt: String = "",
    val muted: Boolean = false,
    val system: Boolean = false,
    val locked: Boolean = false,
    val isPublic: Boolean = false,
    val avatar: String = "",
    /** Время массовой очистки диалога. */
    val clearedAt: String = "",
    /** Автоудаление сообщений из этого диалога через N часов. */
    val autoDeleteHours: Int = 0,
    /** Тариф канала/группы. */
    val planKey: String = "",
    /** true — чат с незнакомым контактом. */
    val stranger: Boolean = false,
)
