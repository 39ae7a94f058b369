/*
 * Room access to the dialogs table, which holds one row per (accountJid, dialogId). It lists an
 * account's chat list, reads single rows, upserts rows, and updates read state, mute or
 * auto-delete policy in place. Every query except the rekey is scoped to a single accountJid.
 */
package im.qilin.app.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface DialogMetaDao {
    /**
     * lastAt is a String, so this is text order; it is newest-first only if timestamps sort
     * lexically, and rows with an empty lastAt come last.
     */
    @Query("SELECT * FROM dialogs WHERE accountJid = :accountJid ORDER BY lastAt DESC")
    suspend fun list(accountJid: String): List<DialogMetaEntity>

    @Upsert
    suspend fun upsert(row: DialogMetaEntity): Long

    /**
     * Each row is a separate upsert with no enclosing transaction, so a failure partway leaves
     * earlier rows written; an empty list does nothing.
     */
    suspend fun upsertAll(rows: List<DialogMetaEntity>) {
        for (row in rows) {
            upsert(row)
        }
    }

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM dialogs WHERE accountJid = :accountJid AND dialogId = :dialogId LIMIT 1")
    suspend fun get(accountJid: String, dialogId: String): DialogMetaEntity?

    @Query("SELECT * FROM dialogs WHERE accountJid = :accountJid AND peer = :peer LIMIT 1")
    suspend fun getByPeer(accountJid: String, peer: String): DialogMetaEntity?

    @Query("UPDATE dialogs SET unread = 0, readAt = :readAt WHERE accountJid = :accountJid AND dialogId = :dialogId")
    suspend fun markRead(accountJid: String, dialogId: String, readAt: String)

    @Query("UPDATE dialogs SET muted = :muted WHERE accountJid = :accountJid AND dialogId = :dialogId")
    suspend fun setMuted(accountJid: String, dialogId: String, muted: Boolean)

    /** Сохраняет время очистки и срок автоудаления для диалога. */
    @Query("UPDATE dialogs SET clearedAt = :clearedAt, autoDeleteHours = :hours WHERE accountJid = :accountJid AND dialogId = :dialogId")
    suspend fun setAutoDeletePolicy(accountJid: String, dialogId: String, clearedAt: String, hours: Int)

    @Query("DELETE FROM dialogs WHERE accountJid = :accountJid AND dialogId = :dialogId")
    suspend fun delete(accountJid: String, dialogId: String)

    @Query("DELETE FROM dialogs WHERE accountJid = :accountJid")
    suspend fun clearAccount(accountJid: String)

    /** Перенос метаданных диалогов со сменой id аккаунта. */
    @Query("UPDATE dialogs SET accountJid = :toJid WHERE accountJid = :fromJid AND NOT EXISTS (SELECT 1 FROM dialogs d2 WHERE d2.accountJid = :toJid AND d2.dialogId = dialogs.dialogId)")
    suspend fun rekeyAccount(fromJid: String, toJid: String): Int

}
