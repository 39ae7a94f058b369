/*
 * Room data access for the messages table, with every statement filtered on accountJid so that one
 * account's rows never reach another. Rows are addressed by originId within an account. Queries
 * serve reads for the latest message in a dialog, paging and per-dialog lists, and updates advance
 * read state, receipts and dialog or account keys. Deletes clear one row, a dialog, rows older
 * than a cutoff, or a whole account. All methods are suspend functions that Room implements, so
 * callers must invoke them from a coroutine.
 */
package im.qilin.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The timestamp bounds (before, since, clearedAt) are passed as String, so paging and cutoffs
 * follow how the stored timestamp values compare in SQLite. In markDisplayedUpTo, if no row has
 * the anchor originId, the subquery yields NULL and the comparison is never true, so 0 rows are
 * updated. In rekeyAccount, '!' is the escape character and '!', '%' and '_' in fromJid are
 * escaped, so the prefix matches literally: fromJid "a_b" becomes the pattern "a!_b@%", which
 * matches "a_b@host" but not "axb@host".
 */
@Dao
interface MessageDao {
    /** 主键已存在时不写入（返回 -1）。 */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(row: MessageEntity): Long

    /** 按主键覆盖写入。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: MessageEntity): Long

    /**
     * LIMIT 1 returns at most one row and null when none matches; countOrigin can tell whether
     * more than one row shares the same account and originId.
     */
    @Query("SELECT * FROM messages WHERE accountJid=:accountJid AND originId=:originId LIMIT 1")
    suspend fun one(accountJid: String, originId: String): MessageEntity?

    /** 按 originId 反查所属会话（限定本账号）。 */
    @Query("SELECT dialogId FROM messages WHERE accountJid=:accountJid AND originId=:originId LIMIT 1")
    suspend fun dialogIdOf(accountJid: String, originId: String): String?

    @Query("SELECT COUNT(*) FROM messages WHERE accountJid=:accountJid AND originId=:originId")
    suspend fun countOrigin(accountJid: String, originId: String): Int

    /** 会话内最后一条存活消息（跳过已撤回行），只看本账号。 */
    @Query("SELECT * FROM messages WHERE accountJid=:accountJid AND dialogId=:dialogId AND deleted=0 AND kind IN ('text','file','sticker') ORDER BY timestamp DESC LIMIT 1")
    suspend fun lastAlive(accountJid: String, dialogId: String): MessageEntity?

    /** 会话及其关联会话（对端 / 群 / 房间前缀）中最后一条存活消息。 */
    @Query("SELECT * FROM messages WHERE accountJid=:accountJid AND deleted=0 AND (dialogId=:dialogId OR dialogId=:peer OR groupId=:groupId OR dialogId LIKE :roomLike) ORDER BY timestamp DESC LIMIT 1")
    suspend fun lastAliveLinked(accountJid: String, dialogId: String, peer: String, groupId: String, roomLike: String): MessageEntity?

    /** 同会话内引用该 fileId 且仍存活的文件消息数（排除 exceptId 自身）。 */
    @Query("SELECT COUNT(*) FROM messages WHERE accountJid=:accountJid AND dialogId=:dialogId AND deleted=0 AND kind='file' AND originId <> :exceptId AND SUBSTR(body, INSTR(body, 'fileId=') + 7, INSTR(SUBSTR(body, INSTR(body, 'fileId=') + 7) || '&', '&') - 1) LIKE :fileId || '%' AND originId NOT LIKE originId || '-%'")
    suspend fun countAliveFile(accountJid: String, dialogId: String, fileId: String, exceptId: String): Int

    /** 分页：按时间降序取 before 之前的 limit 条。 */
    @Query("SELECT * FROM messages WHERE accountJid=:accountJid AND dialogId=:dialogId AND timestamp < :before ORDER BY timestamp DESC LIMIT :limit")
    suspend fun pageBefore(accountJid: String, dialogId: String, before: String, limit: Int): List<MessageEntity>

    /** 首屏最新一页（DESC）。 */
    @Query("SELECT * FROM messages WHERE accountJid=:accountJid AND dialogId=:dialogId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun latest(accountJid: String, dialogId: String, limit: Int): List<MessageEntity>

    /** 会话内全部存活消息（deleted=0），时间升序。 */
    @Query("SELECT * FROM messages WHERE accountJid=:accountJid AND dialogId=:dialogId AND deleted = 0 ORDER BY timestamp ASC")
    suspend fun aliveInDialog(accountJid: String, dialogId: String): List<MessageEntity>

    /** 会话内属于同一 groupId 的消息，时间升序。 */
    @Query("SELECT * FROM messages WHERE accountJid=:accountJid AND dialogId=:dialogId AND groupId=:groupId ORDER BY timestamp ASC")
    suspend fun byGroupId(accountJid: String, dialogId: String, groupId: String): List<MessageEntity>

    /** 本账号自己发送的存活文本行，since 之后，按时间降序。 */
    @Query("SELECT * FROM messages WHERE accountJid=:accountJid AND direction=0 AND kind='text' AND deleted=0 AND timestamp >= :since ORDER BY timestamp DESC")
    suspend fun recentMineText(accountJid: String, since: String): List<MessageEntity>

    /** 已读推进：不晚于 originId 锚点的未读入站行打 displayed=1，返回受影响行数。 */
    @Query("UPDATE messages SET displayed=1 WHERE accountJid=:accountJid AND dialogId=:dialogId AND direction=1 AND displayed=0 AND timestamp <= (SELECT timestamp FROM messages WHERE accountJid=:accountJid AND originId=:originId)")
    suspend fun markDisplayedUpTo(accountJid: String, dialogId: String, originId: String): Int

    /** 回执状态更新，仅自己发的行。 */
    @Query("UPDATE messages SET receipt=:receipt WHERE accountJid=:accountJid AND originId=:originId AND direction=0")
    suspend fun updateReceipt(accountJid: String, originId: String, receipt: String): Int

    /** 会话主键迁移：把 from 会话的行改挂到 to。 */
    @Query("UPDATE messages SET dialogId=:to WHERE accountJid=:accountJid AND dialogId=:from")
    suspend fun moveDialog(accountJid: String, from: String, to: String): Int

    /** 清空聊天记录：仅删本账号某会话的本地消息行。 */
    @Query("DELETE FROM messages WHERE accountJid=:accountJid AND dialogId=:dialogId")
    suspend fun clearDialog(accountJid: String, dialogId: String)

    /** 会话内的通知类行。 */
    @Query("SELECT * FROM messages WHERE accountJid=:accountJid AND dialogId=:dialogId AND kind='notice' ORDER BY timestamp ASC")
    suspend fun clearNotices(accountJid: String, dialogId: String): List<MessageEntity>

    /** 删除会话内 clearedAt 之前的全部行（含已撤回行），返回删除行数。 */
    @Query("DELETE FROM messages WHERE accountJid=:accountJid AND dialogId=:dialogId AND timestamp < :clearedAt")
    suspend fun deleteBefore(accountJid: String, dialogId: String, clearedAt: String): Int

    /** 单行本地物理删除，不涉及服务器副本。 */
    @Query("DELETE FROM messages WHERE accountJid=:accountJid AND originId=:originId")
    suspend fun deleteByOrigin(accountJid: String, originId: String)

    /** 把账号键以 `fromJid@` 开头的行改写为 toJid，返回受影响行数。 */
    @Query("UPDATE messages SET accountJid=:toJid WHERE accountJid LIKE REPLACE(REPLACE(REPLACE(:fromJid, '!', '!!'), '%', '!%'), '_', '!_') || '@%' ESCAPE '!'")
    suspend fun rekeyAccount(fromJid: String, toJid: String): Int

    /** 删除本账号全部消息。 */
    @Query("DELETE FROM messages WHERE accountJid=:accountJid")
    suspend fun clearAccount(accountJid: String)
}
