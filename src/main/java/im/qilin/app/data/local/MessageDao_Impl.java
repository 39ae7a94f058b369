/*
 * Stores and queries chat message rows in the `messages` table through Room, keyed by an account
 * JID plus either a dialog id or an origin id. Writes go through two reusable insertion adapters
 * and eight shared update or delete statements, each run inside a database transaction and
 * completing with nothing, a rowid or an affected-row count. Reads bind a pooled RoomSQLiteQuery,
 * run it through CoroutinesRoom, map cursor columns by name into MessageEntity objects where whole
 * rows are selected, and release the cursor and query in a finally block. Ordering by the text
 * column createdAt, with rowId breaking ties, drives paging, newest-row lookups and time cut-offs.
 */
package im.qilin.app.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements MessageDao on top of one RoomDatabase. Each interface method returns Object because
 * it completes through the Kotlin Continuation passed as its last argument, so Kotlin callers see
 * suspend functions; the value delivered is a Long, Integer, Unit, String, MessageEntity or
 * List<MessageEntity> depending on the method. The only state is the final fields set in the
 * constructor, shared by all calls; the adapters and shared statements reuse one compiled
 * statement between calls through acquire and release.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDao_Impl implements MessageDao {
  // Database that every adapter, shared statement and query in this class runs against; its
  // beginTransaction, setTransactionSuccessful and endTransaction calls frame each write method.
  private final RoomDatabase __db;

  // Insert adapter whose SQL uses INSERT OR IGNORE; insertIgnore uses it, so a row that clashes
  // with a uniqueness constraint leaves the stored row untouched and nothing new is written.
  private final EntityInsertionAdapter<MessageEntity> __insertionAdapterOfMessageEntity;

  // Second insert adapter, identical to the first in columns and binding order but built on INSERT
  // OR REPLACE; upsert uses it. The `_1` suffix is the only thing telling the two fields apart, so
  // check which one a method calls before changing either.
  private final EntityInsertionAdapter<MessageEntity> __insertionAdapterOfMessageEntity_1;

  // DELETE scoped to one account and one dialog; clearDialog runs it and throws away the row
  // count.
  private final SharedSQLiteStatement __preparedStmtOfClearDialog;

  // UPDATE OR IGNORE that moves one account's rows from one dialog id to another; moveDialog runs
  // it and returns the count of rows moved.
  private final SharedSQLiteStatement __preparedStmtOfMoveDialog;

  // DELETE scoped to one account only, reaching every dialog; clearAccount runs it.
  private final SharedSQLiteStatement __preparedStmtOfClearAccount;

  // UPDATE OR IGNORE that rewrites the account key on the rows of one account; rekeyAccount runs
  // it and returns the count.
  private final SharedSQLiteStatement __preparedStmtOfRekeyAccount;

  // UPDATE of the receipt column on the account's own messages with a given origin id;
  // updateReceipt runs it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateReceipt;

  // UPDATE that moves the receipt of the account's own earlier messages in a dialog to
  // 'displayed'; markDisplayedUpTo runs it.
  private final SharedSQLiteStatement __preparedStmtOfMarkDisplayedUpTo;

  // DELETE of a dialog's rows at or before a cut-off time that spares two notice kinds;
  // deleteBefore runs it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  // DELETE of the account's rows with a given origin id, in whatever dialog they sit;
  // deleteByOrigin runs it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByOrigin;

  // Builds the two insertion adapters and eight shared statements against the given database. No
  // SQL runs here: each object only keeps the text returned by its createQuery, which is compiled
  // when the statement is first acquired, so the constructor does no database work and the query
  // strings below are the single place each statement's SQL lives.
  public MessageDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The INSERT OR IGNORE adapter. Its createQuery and bind must agree on column order: bind
    // writes parameter n for the nth column named in the SQL, so adding, removing or reordering a
    // column means editing the SQL, this bind body and the matching REPLACE adapter below in step.
    this.__insertionAdapterOfMessageEntity = new EntityInsertionAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        // Names 40 columns and 40 placeholders and leaves out rowid, so SQLite assigns it. With OR
        // IGNORE, a row that would break a uniqueness or NOT NULL constraint is skipped instead of
        // raising an error, and insertAndReturnId then yields -1 rather than a rowid, which lets a
        // caller tell a dropped duplicate from a stored row.
        return "INSERT OR IGNORE INTO `messages` (`accountJid`,`dialogId`,`originId`,`fromId`,`fromName`,`text`,`createdAt`,`mine`,`receipt`,`noticeKind`,`mediaKind`,`fileId`,`fileName`,`mime`,`thumbObjectId`,`size`,`durationMs`,`width`,`height`,`waveform`,`caption`,`title`,`artist`,`groupId`,`groupIndex`,`groupCount`,`linkKind`,`linkUrl`,`linkMeta`,`edited`,`deleted`,`sendFailed`,`replyToId`,`replyToJid`,`replyToName`,`replyToBody`,`forwardFromJid`,`forwardFromName`,`commentCount`,`views`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final MessageEntity entity) {
        // Parameters are 1-based and follow the column list: 1 accountJid, 2 dialogId, 3 originId,
        // up to 40 views. Text columns go through bindString and numeric or flag columns through
        // bindLong.
        stmt.bindString(1, entity.getAccountJid());
        stmt.bindString(2, entity.getDialogId());
        stmt.bindString(3, entity.getOriginId());
        stmt.bindString(4, entity.getFromId());
        stmt.bindString(5, entity.getFromName());
        stmt.bindString(6, entity.getText());
        stmt.bindString(7, entity.getCreatedAt());
        // SQLite has no boolean type, so mine is stored as the integer 1 for true and 0 for false;
        // the read paths turn it back with a != 0 test, and queries below filter on mine = 1.
        final int _tmp = entity.getMine() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        stmt.bindString(9, entity.getReceipt());
        stmt.bindString(10, entity.getNoticeKind());
        stmt.bindString(11, entity.getMediaKind());
        stmt.bindString(12, entity.getFileId());
        stmt.bindString(13, entity.getFileName());
        stmt.bindString(14, entity.getMime());
        stmt.bindString(15, entity.getThumbObjectId());
        // Numeric fields go through bindLong whatever their Java type; int getters such as
        // getWidth widen to long without loss, and the read paths pick getInt or getLong per
        // column.
        stmt.bindLong(16, entity.getSize());
        stmt.bindLong(17, entity.getDurationMs());
        stmt.bindLong(18, entity.getWidth());
        stmt.bindLong(19, entity.getHeight());
        stmt.bindString(20, entity.getWaveform());
        stmt.bindString(21, entity.getCaption());
        stmt.bindString(22, entity.getTitle());
        stmt.bindString(23, entity.getArtist());
        stmt.bindString(24, entity.getGroupId());
        stmt.bindLong(25, entity.getGroupIndex());
        stmt.bindLong(26, entity.getGroupCount());
        stmt.bindString(27, entity.getLinkKind());
        stmt.bindString(28, entity.getLinkUrl());
        stmt.bindString(29, entity.getLinkMeta());
        // edited, deleted and sendFailed share the 1/0 encoding of mine; the filters deleted = 0
        // and sendFailed = 0 in the queries below match exactly this integer form.
        final int _tmp_1 = entity.getEdited() ? 1 : 0;
        stmt.bindLong(30, _tmp_1);
        final int _tmp_2 = entity.getDeleted() ? 1 : 0;
        stmt.bindLong(31, _tmp_2);
        final int _tmp_3 = entity.getSendFailed() ? 1 : 0;
        stmt.bindLong(32, _tmp_3);
        stmt.bindString(33, entity.getReplyToId());
        stmt.bindString(34, entity.getReplyToJid());
        stmt.bindString(35, entity.getReplyToName());
        stmt.bindString(36, entity.getReplyToBody());
        stmt.bindString(37, entity.getForwardFromJid());
        stmt.bindString(38, entity.getForwardFromName());
        // commentCount and views take the last two positions, 39 and 40, matching the last two
        // placeholders in the column list.
        stmt.bindLong(39, entity.getCommentCount());
        stmt.bindLong(40, entity.getViews());
      }
    };
    // The INSERT OR REPLACE adapter used by upsert. Its bind body repeats the first adapter's
    // positions one for one, so the two must be changed together when a column is added or moved.
    this.__insertionAdapterOfMessageEntity_1 = new EntityInsertionAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, SQLite deletes any stored row that clashes on a uniqueness constraint
        // and then inserts this one as a new row, so insertAndReturnId returns the rowid of the
        // inserted row. Because rowid is assigned at that insert, the row's place in the rowId
        // DESC tie-break used by the ordered reads follows the new rowid, not the old one.
        return "INSERT OR REPLACE INTO `messages` (`accountJid`,`dialogId`,`originId`,`fromId`,`fromName`,`text`,`createdAt`,`mine`,`receipt`,`noticeKind`,`mediaKind`,`fileId`,`fileName`,`mime`,`thumbObjectId`,`size`,`durationMs`,`width`,`height`,`waveform`,`caption`,`title`,`artist`,`groupId`,`groupIndex`,`groupCount`,`linkKind`,`linkUrl`,`linkMeta`,`edited`,`deleted`,`sendFailed`,`replyToId`,`replyToJid`,`replyToName`,`replyToBody`,`forwardFromJid`,`forwardFromName`,`commentCount`,`views`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final MessageEntity entity) {
        // Same 40 bindings as the ignore adapter, position for position; only the conflict clause
        // in createQuery differs between the two.
        stmt.bindString(1, entity.getAccountJid());
        stmt.bindString(2, entity.getDialogId());
        stmt.bindString(3, entity.getOriginId());
        stmt.bindString(4, entity.getFromId());
        stmt.bindString(5, entity.getFromName());
        stmt.bindString(6, entity.getText());
        stmt.bindString(7, entity.getCreatedAt());
        final int _tmp = entity.getMine() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        stmt.bindString(9, entity.getReceipt());
        stmt.bindString(10, entity.getNoticeKind());
        stmt.bindString(11, entity.getMediaKind());
        stmt.bindString(12, entity.getFileId());
        stmt.bindString(13, entity.getFileName());
        stmt.bindString(14, entity.getMime());
        stmt.bindString(15, entity.getThumbObjectId());
        stmt.bindLong(16, entity.getSize());
        stmt.bindLong(17, entity.getDurationMs());
        stmt.bindLong(18, entity.getWidth());
        stmt.bindLong(19, entity.getHeight());
        stmt.bindString(20, entity.getWaveform());
        stmt.bindString(21, entity.getCaption());
        stmt.bindString(22, entity.getTitle());
        stmt.bindString(23, entity.getArtist());
        stmt.bindString(24, entity.getGroupId());
        stmt.bindLong(25, entity.getGroupIndex());
        stmt.bindLong(26, entity.getGroupCount());
        stmt.bindString(27, entity.getLinkKind());
        stmt.bindString(28, entity.getLinkUrl());
        stmt.bindString(29, entity.getLinkMeta());
        // Flags are again written as 1 or 0, matching the != 0 reads and the = 0 / = 1 filters
        // used elsewhere in this class.
        final int _tmp_1 = entity.getEdited() ? 1 : 0;
        stmt.bindLong(30, _tmp_1);
        final int _tmp_2 = entity.getDeleted() ? 1 : 0;
        stmt.bindLong(31, _tmp_2);
        final int _tmp_3 = entity.getSendFailed() ? 1 : 0;
        stmt.bindLong(32, _tmp_3);
        stmt.bindString(33, entity.getReplyToId());
        stmt.bindString(34, entity.getReplyToJid());
        stmt.bindString(35, entity.getReplyToName());
        stmt.bindString(36, entity.getReplyToBody());
        stmt.bindString(37, entity.getForwardFromJid());
        stmt.bindString(38, entity.getForwardFromName());
        stmt.bindLong(39, entity.getCommentCount());
        stmt.bindLong(40, entity.getViews());
      }
    };
    // Shared DELETE for clearDialog. Both placeholders must match, so other dialogs of the same
    // account, and the same dialog id under another account, are left alone.
    this.__preparedStmtOfClearDialog = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM messages WHERE accountJid = ? AND dialogId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMoveDialog = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SET dialogId holds the first placeholder, so the target id is bound at 1 and the filter
        // values at 2 and 3. OR IGNORE means a row whose move would break a uniqueness constraint
        // stays under the old dialog id while the other rows move, and the count moveDialog
        // returns covers only rows actually moved.
        final String _query = "UPDATE OR IGNORE messages SET dialogId = ? WHERE accountJid = ? AND dialogId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAccount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on the account alone, so rows of every dialog go, notice rows included.
        final String _query = "DELETE FROM messages WHERE accountJid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRekeyAccount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The new account value is the first placeholder and the old one the second. With OR
        // IGNORE, rows that would clash under the new key stay under the old key, so after a
        // partial rekey the old account can still own rows.
        final String _query = "UPDATE OR IGNORE messages SET accountJid = ? WHERE accountJid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateReceipt = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows flagged mine = 1 change, so a receipt for a message received from someone else
        // matches nothing and the count is 0. The new value replaces whatever receipt was stored,
        // written exactly as passed.
        final String _query = "\n"
                + "        UPDATE messages SET receipt = ?\n"
                + "        WHERE accountJid = ? AND originId = ? AND mine = 1\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkDisplayedUpTo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The subquery fetches the createdAt of the anchor message by origin id within the
        // account, and own messages in the dialog created at or before it, anchor included, get
        // 'displayed'. Only rows whose receipt is NULL, empty or one of the listed earlier values
        // change, so rows already displayed or holding another value keep it and a repeated call
        // reports 0. With no anchor row the subquery yields NULL, createdAt <= NULL is never true,
        // and nothing changes.
        final String _query = "\n"
                + "        UPDATE messages SET receipt = 'displayed'\n"
                + "        WHERE accountJid = ? AND dialogId = ? AND mine = 1\n"
                + "          AND createdAt <= (\n"
                + "            SELECT createdAt FROM messages\n"
                + "            WHERE accountJid = ? AND originId = ? LIMIT 1\n"
                + "          )\n"
                + "          AND (receipt IS NULL OR receipt = '' OR receipt = 'sent' OR receipt = 'delivered'\n"
                + "               OR receipt = 'received' OR receipt = '已送达')\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes rows of one dialog whose createdAt text sorts at or before the cut-off; the
        // comparison is between strings, so the cut-off must use the same format as stored values.
        // Rows with noticeKind 'history-cleared' or 'autodelete' stay even when older, and a row
        // with a NULL noticeKind would stay too, because NOT IN against NULL is not true.
        final String _query = "\n"
                + "        DELETE FROM messages\n"
                + "        WHERE accountJid = ? AND dialogId = ?\n"
                + "          AND createdAt <= ?\n"
                + "          AND noticeKind NOT IN ('history-cleared', 'autodelete')\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByOrigin = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No dialog filter: an origin id present in several dialogs of the account is deleted from
        // each of them.
        final String _query = "DELETE FROM messages WHERE accountJid = ? AND originId = ?";
        return _query;
      }
    };
  }

  // Inserts one row unless it clashes and delivers the new rowid, or -1 when the row was ignored.
  // Passing true to CoroutinesRoom.execute sends the callable to Room's transaction executor, and
  // the callable then opens its own transaction around the insert.
  @Override
  public Object insertIgnore(final MessageEntity row, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // beginTransaction is paired with endTransaction in the finally; setTransactionSuccessful
        // runs only if the insert returns normally, so an exception makes endTransaction roll back
        // and the exception reaches the calling coroutine.
        __db.beginTransaction();
        try {
          // insertAndReturnId acquires the adapter's compiled statement, binds the row, runs it
          // and releases the statement itself, so this method has no release of its own to do.
          final Long _result = __insertionAdapterOfMessageEntity.insertAndReturnId(row);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes one row, replacing any clashing stored row, and delivers the rowid of the row now
  // stored. The replace rewrites all 40 columns from the given entity, so a caller that wants to
  // keep stored values such as commentCount or views must copy them into the entity before
  // calling.
  @Override
  public Object upsert(final MessageEntity row, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Uses the REPLACE adapter; calling the ignore adapter here instead would turn an update
          // of an existing row into a no-op that returns -1.
          final Long _result = __insertionAdapterOfMessageEntity_1.insertAndReturnId(row);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes every message of one dialog for one account and completes with Unit; the deleted-row
  // count from executeUpdateDelete is discarded, so callers cannot tell whether anything was
  // there.
  @Override
  public Object clearDialog(final String accountJid, final String dialogId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // acquire hands back the shared compiled statement, or a separate one if the shared one is
        // in use; the arguments are bound before the transaction opens, and the outer finally
        // returns the statement with release even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearDialog.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, accountJid);
        _argIndex = 2;
        _stmt.bindString(_argIndex, dialogId);
        // Two nested try blocks fix the cleanup order: endTransaction runs first, committing or
        // rolling back, and only then is the statement released for the next caller.
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearDialog.release(_stmt);
        }
      }
    }, $completion);
  }

  // Moves one account's rows from dialog id from to dialog id to and delivers the number moved. A
  // result of 0 means no row matched or OR IGNORE skipped every match; passing the same id for
  // from and to rewrites matching rows in place and still counts them.
  @Override
  public Object moveDialog(final String accountJid, final String from, final String to,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMoveDialog.acquire();
        int _argIndex = 1;
        // Binding follows placeholder order in the SQL, not parameter order in the signature: to
        // first for SET, then accountJid and from for WHERE. Swapping them would move rows the
        // wrong way or match nothing.
        _stmt.bindString(_argIndex, to);
        _argIndex = 2;
        _stmt.bindString(_argIndex, accountJid);
        _argIndex = 3;
        _stmt.bindString(_argIndex, from);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns SQLite's change count as an int, boxed into the Integer
            // the continuation receives; it is read before setTransactionSuccessful, so the value
            // reported is the one the commit keeps.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMoveDialog.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every message stored for the account, in every dialog, inside one transaction, so a
  // failure leaves the account's rows in place; completes with Unit and no count.
  @Override
  public Object clearAccount(final String accountJid,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Shared statement for the account-wide DELETE; only one placeholder needs binding.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAccount.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, accountJid);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearAccount.release(_stmt);
        }
      }
    }, $completion);
  }

  // Moves rows from account fromJid to toJid and delivers how many moved. Example: if the account
  // holds 10 rows and 2 of them would clash with rows already under toJid, the result is 8 and
  // those 2 rows remain under fromJid.
  @Override
  public Object rekeyAccount(final String fromJid, final String toJid,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRekeyAccount.acquire();
        int _argIndex = 1;
        // toJid goes in first because the SET clause holds the first placeholder; fromJid fills
        // the WHERE clause at position 2.
        _stmt.bindString(_argIndex, toJid);
        _argIndex = 2;
        _stmt.bindString(_argIndex, fromJid);
        try {
          __db.beginTransaction();
          try {
            // The count reflects only rows OR IGNORE let through, which is what lets a caller
            // compare it with the number of rows it expected to move.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRekeyAccount.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets the receipt string on the account's own message with the given origin id and delivers the
  // number of rows changed: 0 when the origin id is unknown or belongs to a received message,
  // otherwise one per matching own row.
  @Override
  public Object updateReceipt(final String accountJid, final String originId,
      final String receipt, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateReceipt.acquire();
        int _argIndex = 1;
        // receipt is bound at position 1 for the SET clause, ahead of the two WHERE values
        // accountJid and originId.
        _stmt.bindString(_argIndex, receipt);
        _argIndex = 2;
        _stmt.bindString(_argIndex, accountJid);
        _argIndex = 3;
        _stmt.bindString(_argIndex, originId);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateReceipt.release(_stmt);
        }
      }
    }, $completion);
  }

  // Marks the account's own messages in a dialog as displayed up to and including the message with
  // originId, delivering how many rows changed. Example: own messages stamped '01', '02', '03'
  // with receipts sent, delivered, displayed and anchor '02' update the first two rows and return
  // 2; a second identical call returns 0, since both now read 'displayed'.
  @Override
  public Object markDisplayedUpTo(final String accountJid, final String dialogId,
      final String originId, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDisplayedUpTo.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, accountJid);
        _argIndex = 2;
        _stmt.bindString(_argIndex, dialogId);
        _argIndex = 3;
        // The subquery carries its own account filter, so accountJid is bound a second time at
        // position 3 and originId at 4; positions 1 and 2 belong to the outer WHERE.
        _stmt.bindString(_argIndex, accountJid);
        _argIndex = 4;
        _stmt.bindString(_argIndex, originId);
        try {
          __db.beginTransaction();
          try {
            // The count covers only rows moved to 'displayed' by this call; rows already displayed
            // or outside the listed receipt values add nothing.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkDisplayedUpTo.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes a dialog's rows at or before clearedAt, keeping the two protected notice kinds, and
  // delivers the number removed.
  @Override
  public Object deleteBefore(final String accountJid, final String dialogId,
      final String clearedAt, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBefore.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, accountJid);
        _argIndex = 2;
        _stmt.bindString(_argIndex, dialogId);
        _argIndex = 3;
        // clearedAt is compared as text with createdAt. Example: with stored values '0005' and
        // '0010' and a cut-off of '0007', only '0005' goes; a cut-off written as '7' sorts after
        // both '0005' and '0010', because '7' is greater than '0', and both would be removed.
        _stmt.bindString(_argIndex, clearedAt);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteBefore.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the account's rows carrying the given origin id in one transaction and completes with
  // Unit, dropping the count; countOrigin takes the same two arguments when a caller needs to know
  // how many rows exist first.
  @Override
  public Object deleteByOrigin(final String accountJid, final String originId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOrigin.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, accountJid);
        _argIndex = 2;
        _stmt.bindString(_argIndex, originId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByOrigin.release(_stmt);
        }
      }
    }, $completion);
  }

  // Delivers up to limit newest rows of one dialog, newest first. Ties on createdAt fall to rowId
  // DESC, so of two rows with the same stamp the one with the higher rowid comes first and
  // repeated calls return the same order. A limit of 0 yields an empty list, while SQLite reads a
  // negative LIMIT as no limit and returns the whole dialog.
  @Override
  public Object latest(final String accountJid, final String dialogId, final int limit,
      final Continuation<? super List<MessageEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM messages\n"
            + "        WHERE accountJid = ? AND dialogId = ?\n"
            + "        ORDER BY createdAt DESC, rowId DESC\n"
            + "        LIMIT ?\n"
            + "        ";
    // acquire takes the SQL and its placeholder count, 3 here, from Room's pool of query objects;
    // the object goes back through release in the finally at the end of the callable.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    _statement.bindString(_argIndex, dialogId);
    _argIndex = 3;
    // limit is bound with bindLong so LIMIT receives an integer rather than text.
    _statement.bindLong(_argIndex, limit);
    // The signal goes to CoroutinesRoom.execute, which cancels it if the calling coroutine is
    // cancelled; the false flag there keeps the read off the transaction executor.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        // DBUtil.query runs the bound statement; the false argument asks for the cursor as
        // returned rather than a copied in-memory one, which is why it must be closed below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once, before the loop, instead of per row;
          // getColumnIndexOrThrow throws if SELECT * no longer returns a column of that name,
          // which signals that the table and MessageEntity have drifted apart.
          final int _cursorIndexOfAccountJid = CursorUtil.getColumnIndexOrThrow(_cursor, "accountJid");
          final int _cursorIndexOfDialogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dialogId");
          final int _cursorIndexOfOriginId = CursorUtil.getColumnIndexOrThrow(_cursor, "originId");
          final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
          final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "fromName");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "mine");
          final int _cursorIndexOfReceipt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt");
          final int _cursorIndexOfNoticeKind = CursorUtil.getColumnIndexOrThrow(_cursor, "noticeKind");
          final int _cursorIndexOfMediaKind = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaKind");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
          final int _cursorIndexOfThumbObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbObjectId");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIndex");
          final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "groupCount");
          final int _cursorIndexOfLinkKind = CursorUtil.getColumnIndexOrThrow(_cursor, "linkKind");
          final int _cursorIndexOfLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "linkUrl");
          final int _cursorIndexOfLinkMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "linkMeta");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "edited");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfSendFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "sendFailed");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyToJid = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToJid");
          final int _cursorIndexOfReplyToName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToName");
          final int _cursorIndexOfReplyToBody = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToBody");
          final int _cursorIndexOfForwardFromJid = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromJid");
          final int _cursorIndexOfForwardFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromName");
          final int _cursorIndexOfCommentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentCount");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          // Sized from getCount so appending does not regrow the list; entries keep the cursor's
          // newest-first order.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpAccountJid;
            _tmpAccountJid = _cursor.getString(_cursorIndexOfAccountJid);
            final String _tmpDialogId;
            _tmpDialogId = _cursor.getString(_cursorIndexOfDialogId);
            final String _tmpOriginId;
            _tmpOriginId = _cursor.getString(_cursorIndexOfOriginId);
            final String _tmpFromId;
            _tmpFromId = _cursor.getString(_cursorIndexOfFromId);
            final String _tmpFromName;
            _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final boolean _tmpMine;
            final int _tmp;
            // mine comes back as an int and becomes true for any non-zero value, so a stored 2
            // would also read as true.
            _tmp = _cursor.getInt(_cursorIndexOfMine);
            _tmpMine = _tmp != 0;
            final String _tmpReceipt;
            _tmpReceipt = _cursor.getString(_cursorIndexOfReceipt);
            final String _tmpNoticeKind;
            _tmpNoticeKind = _cursor.getString(_cursorIndexOfNoticeKind);
            final String _tmpMediaKind;
            _tmpMediaKind = _cursor.getString(_cursorIndexOfMediaKind);
            final String _tmpFileId;
            _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpMime;
            _tmpMime = _cursor.getString(_cursorIndexOfMime);
            final String _tmpThumbObjectId;
            _tmpThumbObjectId = _cursor.getString(_cursorIndexOfThumbObjectId);
            final long _tmpSize;
            // size and durationMs are read with getLong, matching their long constructor
            // parameters; width, height and the counts use getInt.
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpWaveform;
            _tmpWaveform = _cursor.getString(_cursorIndexOfWaveform);
            final String _tmpCaption;
            _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpArtist;
            _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final int _tmpGroupIndex;
            _tmpGroupIndex = _cursor.getInt(_cursorIndexOfGroupIndex);
            final int _tmpGroupCount;
            _tmpGroupCount = _cursor.getInt(_cursorIndexOfGroupCount);
            final String _tmpLinkKind;
            _tmpLinkKind = _cursor.getString(_cursorIndexOfLinkKind);
            final String _tmpLinkUrl;
            _tmpLinkUrl = _cursor.getString(_cursorIndexOfLinkUrl);
            final String _tmpLinkMeta;
            _tmpLinkMeta = _cursor.getString(_cursorIndexOfLinkMeta);
            final boolean _tmpEdited;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEdited);
            _tmpEdited = _tmp_1 != 0;
            final boolean _tmpDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            final boolean _tmpSendFailed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSendFailed);
            _tmpSendFailed = _tmp_3 != 0;
            final String _tmpReplyToId;
            _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            final String _tmpReplyToJid;
            _tmpReplyToJid = _cursor.getString(_cursorIndexOfReplyToJid);
            final String _tmpReplyToName;
            _tmpReplyToName = _cursor.getString(_cursorIndexOfReplyToName);
            final String _tmpReplyToBody;
            _tmpReplyToBody = _cursor.getString(_cursorIndexOfReplyToBody);
            final String _tmpForwardFromJid;
            _tmpForwardFromJid = _cursor.getString(_cursorIndexOfForwardFromJid);
            final String _tmpForwardFromName;
            _tmpForwardFromName = _cursor.getString(_cursorIndexOfForwardFromName);
            final int _tmpCommentCount;
            _tmpCommentCount = _cursor.getInt(_cursorIndexOfCommentCount);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            // The 40 values are passed in the order of MessageEntity's constructor parameters,
            // which here matches the table's column order; a new column must be read above and
            // inserted at its constructor position.
            _item = new MessageEntity(_tmpAccountJid,_tmpDialogId,_tmpOriginId,_tmpFromId,_tmpFromName,_tmpText,_tmpCreatedAt,_tmpMine,_tmpReceipt,_tmpNoticeKind,_tmpMediaKind,_tmpFileId,_tmpFileName,_tmpMime,_tmpThumbObjectId,_tmpSize,_tmpDurationMs,_tmpWidth,_tmpHeight,_tmpWaveform,_tmpCaption,_tmpTitle,_tmpArtist,_tmpGroupId,_tmpGroupIndex,_tmpGroupCount,_tmpLinkKind,_tmpLinkUrl,_tmpLinkMeta,_tmpEdited,_tmpDeleted,_tmpSendFailed,_tmpReplyToId,_tmpReplyToJid,_tmpReplyToName,_tmpReplyToBody,_tmpForwardFromJid,_tmpForwardFromName,_tmpCommentCount,_tmpViews);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Both cleanups run whether mapping finished or threw: the cursor is closed and the
          // pooled query returned so later calls can reuse it.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Delivers up to limit rows strictly older than before, newest first, for scrolling back through
  // a dialog. Passing the createdAt of the oldest row already shown yields the next older page;
  // with an empty before the first test in the parenthesis is true and the newest page comes back,
  // the same rows latest would give. Because the test is strict, rows sharing the boundary's
  // createdAt are left out of this page.
  @Override
  public Object pageBefore(final String accountJid, final String dialogId, final String before,
      final int limit, final Continuation<? super List<MessageEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM messages\n"
            + "        WHERE accountJid = ? AND dialogId = ?\n"
            + "          AND (? = '' OR createdAt < ?)\n"
            + "        ORDER BY createdAt DESC, rowId DESC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Five placeholders: before fills two of them, one for the empty check and one for the
    // comparison, since each plain ? is a separate parameter.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    _statement.bindString(_argIndex, dialogId);
    _argIndex = 3;
    _statement.bindString(_argIndex, before);
    _argIndex = 4;
    _statement.bindString(_argIndex, before);
    _argIndex = 5;
    // limit lands on the fifth placeholder, after both before bindings.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountJid = CursorUtil.getColumnIndexOrThrow(_cursor, "accountJid");
          final int _cursorIndexOfDialogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dialogId");
          final int _cursorIndexOfOriginId = CursorUtil.getColumnIndexOrThrow(_cursor, "originId");
          final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
          final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "fromName");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "mine");
          final int _cursorIndexOfReceipt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt");
          final int _cursorIndexOfNoticeKind = CursorUtil.getColumnIndexOrThrow(_cursor, "noticeKind");
          final int _cursorIndexOfMediaKind = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaKind");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
          final int _cursorIndexOfThumbObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbObjectId");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIndex");
          final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "groupCount");
          final int _cursorIndexOfLinkKind = CursorUtil.getColumnIndexOrThrow(_cursor, "linkKind");
          final int _cursorIndexOfLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "linkUrl");
          final int _cursorIndexOfLinkMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "linkMeta");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "edited");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfSendFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "sendFailed");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyToJid = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToJid");
          final int _cursorIndexOfReplyToName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToName");
          final int _cursorIndexOfReplyToBody = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToBody");
          final int _cursorIndexOfForwardFromJid = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromJid");
          final int _cursorIndexOfForwardFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromName");
          final int _cursorIndexOfCommentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentCount");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          // Entries keep newest-first order; the last entry is the oldest row of this page, and
          // its createdAt is the before value for fetching the next page.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpAccountJid;
            _tmpAccountJid = _cursor.getString(_cursorIndexOfAccountJid);
            final String _tmpDialogId;
            _tmpDialogId = _cursor.getString(_cursorIndexOfDialogId);
            final String _tmpOriginId;
            _tmpOriginId = _cursor.getString(_cursorIndexOfOriginId);
            final String _tmpFromId;
            _tmpFromId = _cursor.getString(_cursorIndexOfFromId);
            final String _tmpFromName;
            _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final boolean _tmpMine;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMine);
            // Same non-zero test as in latest, so flags read back identically on every read path.
            _tmpMine = _tmp != 0;
            final String _tmpReceipt;
            _tmpReceipt = _cursor.getString(_cursorIndexOfReceipt);
            final String _tmpNoticeKind;
            _tmpNoticeKind = _cursor.getString(_cursorIndexOfNoticeKind);
            final String _tmpMediaKind;
            _tmpMediaKind = _cursor.getString(_cursorIndexOfMediaKind);
            final String _tmpFileId;
            _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpMime;
            _tmpMime = _cursor.getString(_cursorIndexOfMime);
            final String _tmpThumbObjectId;
            _tmpThumbObjectId = _cursor.getString(_cursorIndexOfThumbObjectId);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpWaveform;
            _tmpWaveform = _cursor.getString(_cursorIndexOfWaveform);
            final String _tmpCaption;
            _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpArtist;
            _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final int _tmpGroupIndex;
            _tmpGroupIndex = _cursor.getInt(_cursorIndexOfGroupIndex);
            final int _tmpGroupCount;
            _tmpGroupCount = _cursor.getInt(_cursorIndexOfGroupCount);
            final String _tmpLinkKind;
            _tmpLinkKind = _cursor.getString(_cursorIndexOfLinkKind);
            final String _tmpLinkUrl;
            _tmpLinkUrl = _cursor.getString(_cursorIndexOfLinkUrl);
            final String _tmpLinkMeta;
            _tmpLinkMeta = _cursor.getString(_cursorIndexOfLinkMeta);
            final boolean _tmpEdited;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEdited);
            _tmpEdited = _tmp_1 != 0;
            final boolean _tmpDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            final boolean _tmpSendFailed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSendFailed);
            _tmpSendFailed = _tmp_3 != 0;
            final String _tmpReplyToId;
            _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            final String _tmpReplyToJid;
            _tmpReplyToJid = _cursor.getString(_cursorIndexOfReplyToJid);
            final String _tmpReplyToName;
            _tmpReplyToName = _cursor.getString(_cursorIndexOfReplyToName);
            final String _tmpReplyToBody;
            _tmpReplyToBody = _cursor.getString(_cursorIndexOfReplyToBody);
            final String _tmpForwardFromJid;
            _tmpForwardFromJid = _cursor.getString(_cursorIndexOfForwardFromJid);
            final String _tmpForwardFromName;
            _tmpForwardFromName = _cursor.getString(_cursorIndexOfForwardFromName);
            final int _tmpCommentCount;
            _tmpCommentCount = _cursor.getInt(_cursorIndexOfCommentCount);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            _item = new MessageEntity(_tmpAccountJid,_tmpDialogId,_tmpOriginId,_tmpFromId,_tmpFromName,_tmpText,_tmpCreatedAt,_tmpMine,_tmpReceipt,_tmpNoticeKind,_tmpMediaKind,_tmpFileId,_tmpFileName,_tmpMime,_tmpThumbObjectId,_tmpSize,_tmpDurationMs,_tmpWidth,_tmpHeight,_tmpWaveform,_tmpCaption,_tmpTitle,_tmpArtist,_tmpGroupId,_tmpGroupIndex,_tmpGroupCount,_tmpLinkKind,_tmpLinkUrl,_tmpLinkMeta,_tmpEdited,_tmpDeleted,_tmpSendFailed,_tmpReplyToId,_tmpReplyToJid,_tmpReplyToName,_tmpReplyToBody,_tmpForwardFromJid,_tmpForwardFromName,_tmpCommentCount,_tmpViews);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Delivers the account's row with the given origin id, or null when none exists. The SQL has
  // LIMIT 1 and no ORDER BY, so if several rows share the origin id, for example in different
  // dialogs, which one comes back is up to SQLite.
  @Override
  public Object one(final String accountJid, final String originId,
      final Continuation<? super MessageEntity> $completion) {
    final String _sql = "SELECT * FROM messages WHERE accountJid = ? AND originId = ? LIMIT 1";
    // Two placeholders, account then origin id; no dialog is bound, so the lookup spans the whole
    // account.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    _statement.bindString(_argIndex, originId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      public MessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountJid = CursorUtil.getColumnIndexOrThrow(_cursor, "accountJid");
          final int _cursorIndexOfDialogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dialogId");
          final int _cursorIndexOfOriginId = CursorUtil.getColumnIndexOrThrow(_cursor, "originId");
          final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
          final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "fromName");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "mine");
          final int _cursorIndexOfReceipt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt");
          final int _cursorIndexOfNoticeKind = CursorUtil.getColumnIndexOrThrow(_cursor, "noticeKind");
          final int _cursorIndexOfMediaKind = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaKind");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
          final int _cursorIndexOfThumbObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbObjectId");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIndex");
          final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "groupCount");
          final int _cursorIndexOfLinkKind = CursorUtil.getColumnIndexOrThrow(_cursor, "linkKind");
          final int _cursorIndexOfLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "linkUrl");
          final int _cursorIndexOfLinkMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "linkMeta");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "edited");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfSendFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "sendFailed");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyToJid = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToJid");
          final int _cursorIndexOfReplyToName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToName");
          final int _cursorIndexOfReplyToBody = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToBody");
          final int _cursorIndexOfForwardFromJid = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromJid");
          final int _cursorIndexOfForwardFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromName");
          final int _cursorIndexOfCommentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentCount");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final MessageEntity _result;
          // moveToFirst is false on an empty result, which leads to the null branch; otherwise
          // only the first row is read and any others are ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpAccountJid;
            _tmpAccountJid = _cursor.getString(_cursorIndexOfAccountJid);
            final String _tmpDialogId;
            _tmpDialogId = _cursor.getString(_cursorIndexOfDialogId);
            final String _tmpOriginId;
            _tmpOriginId = _cursor.getString(_cursorIndexOfOriginId);
            final String _tmpFromId;
            _tmpFromId = _cursor.getString(_cursorIndexOfFromId);
            final String _tmpFromName;
            _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final boolean _tmpMine;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMine);
            _tmpMine = _tmp != 0;
            final String _tmpReceipt;
            _tmpReceipt = _cursor.getString(_cursorIndexOfReceipt);
            final String _tmpNoticeKind;
            _tmpNoticeKind = _cursor.getString(_cursorIndexOfNoticeKind);
            final String _tmpMediaKind;
            _tmpMediaKind = _cursor.getString(_cursorIndexOfMediaKind);
            final String _tmpFileId;
            _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpMime;
            _tmpMime = _cursor.getString(_cursorIndexOfMime);
            final String _tmpThumbObjectId;
            _tmpThumbObjectId = _cursor.getString(_cursorIndexOfThumbObjectId);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpWaveform;
            _tmpWaveform = _cursor.getString(_cursorIndexOfWaveform);
            final String _tmpCaption;
            _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpArtist;
            _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final int _tmpGroupIndex;
            _tmpGroupIndex = _cursor.getInt(_cursorIndexOfGroupIndex);
            final int _tmpGroupCount;
            _tmpGroupCount = _cursor.getInt(_cursorIndexOfGroupCount);
            final String _tmpLinkKind;
            _tmpLinkKind = _cursor.getString(_cursorIndexOfLinkKind);
            final String _tmpLinkUrl;
            _tmpLinkUrl = _cursor.getString(_cursorIndexOfLinkUrl);
            final String _tmpLinkMeta;
            _tmpLinkMeta = _cursor.getString(_cursorIndexOfLinkMeta);
            final boolean _tmpEdited;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEdited);
            _tmpEdited = _tmp_1 != 0;
            final boolean _tmpDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            final boolean _tmpSendFailed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSendFailed);
            _tmpSendFailed = _tmp_3 != 0;
            final String _tmpReplyToId;
            _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            final String _tmpReplyToJid;
            _tmpReplyToJid = _cursor.getString(_cursorIndexOfReplyToJid);
            final String _tmpReplyToName;
            _tmpReplyToName = _cursor.getString(_cursorIndexOfReplyToName);
            final String _tmpReplyToBody;
            _tmpReplyToBody = _cursor.getString(_cursorIndexOfReplyToBody);
            final String _tmpForwardFromJid;
            _tmpForwardFromJid = _cursor.getString(_cursorIndexOfForwardFromJid);
            final String _tmpForwardFromName;
            _tmpForwardFromName = _cursor.getString(_cursorIndexOfForwardFromName);
            final int _tmpCommentCount;
            _tmpCommentCount = _cursor.getInt(_cursorIndexOfCommentCount);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            _result = new MessageEntity(_tmpAccountJid,_tmpDialogId,_tmpOriginId,_tmpFromId,_tmpFromName,_tmpText,_tmpCreatedAt,_tmpMine,_tmpReceipt,_tmpNoticeKind,_tmpMediaKind,_tmpFileId,_tmpFileName,_tmpMime,_tmpThumbObjectId,_tmpSize,_tmpDurationMs,_tmpWidth,_tmpHeight,_tmpWaveform,_tmpCaption,_tmpTitle,_tmpArtist,_tmpGroupId,_tmpGroupIndex,_tmpGroupCount,_tmpLinkKind,_tmpLinkUrl,_tmpLinkMeta,_tmpEdited,_tmpDeleted,_tmpSendFailed,_tmpReplyToId,_tmpReplyToJid,_tmpReplyToName,_tmpReplyToBody,_tmpForwardFromJid,_tmpForwardFromName,_tmpCommentCount,_tmpViews);
          } else {
            // No matching row: the continuation completes with null rather than throwing.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Delivers up to five of the account's own text messages created at or after since, newest
  // first, drawn from every dialog. A row qualifies only if it was sent without failure, is not
  // deleted, is not a notice, carries no file and has mediaKind 'text' or empty.
  @Override
  public Object recentMineText(final String accountJid, final String since,
      final Continuation<? super List<MessageEntity>> $completion) {
    // noticeKind = '' and fileId = '' test for empty strings, not NULL, so a row storing NULL in
    // either column fails the equality and is left out. ORDER BY has no rowId tie-break here, so
    // rows with equal stamps may come back in either order, and the cap of 5 is fixed in the SQL.
    final String _sql = "\n"
            + "        SELECT * FROM messages\n"
            + "        WHERE accountJid = ? AND mine = 1 AND sendFailed = 0 AND deleted = 0\n"
            + "          AND noticeKind = '' AND fileId = '' AND (mediaKind = 'text' OR mediaKind = '')\n"
            + "          AND createdAt >= ?\n"
            + "        ORDER BY createdAt DESC\n"
            + "        LIMIT 5\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    // since is compared as text with >=, so a row stamped exactly at since is included.
    _statement.bindString(_argIndex, since);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountJid = CursorUtil.getColumnIndexOrThrow(_cursor, "accountJid");
          final int _cursorIndexOfDialogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dialogId");
          final int _cursorIndexOfOriginId = CursorUtil.getColumnIndexOrThrow(_cursor, "originId");
          final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
          final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "fromName");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "mine");
          final int _cursorIndexOfReceipt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt");
          final int _cursorIndexOfNoticeKind = CursorUtil.getColumnIndexOrThrow(_cursor, "noticeKind");
          final int _cursorIndexOfMediaKind = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaKind");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
          final int _cursorIndexOfThumbObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbObjectId");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIndex");
          final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "groupCount");
          final int _cursorIndexOfLinkKind = CursorUtil.getColumnIndexOrThrow(_cursor, "linkKind");
          final int _cursorIndexOfLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "linkUrl");
          final int _cursorIndexOfLinkMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "linkMeta");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "edited");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfSendFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "sendFailed");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyToJid = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToJid");
          final int _cursorIndexOfReplyToName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToName");
          final int _cursorIndexOfReplyToBody = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToBody");
          final int _cursorIndexOfForwardFromJid = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromJid");
          final int _cursorIndexOfForwardFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromName");
          final int _cursorIndexOfCommentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentCount");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          // Holds at most five entries because of the LIMIT in the SQL.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpAccountJid;
            _tmpAccountJid = _cursor.getString(_cursorIndexOfAccountJid);
            final String _tmpDialogId;
            _tmpDialogId = _cursor.getString(_cursorIndexOfDialogId);
            final String _tmpOriginId;
            _tmpOriginId = _cursor.getString(_cursorIndexOfOriginId);
            final String _tmpFromId;
            _tmpFromId = _cursor.getString(_cursorIndexOfFromId);
            final String _tmpFromName;
            _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            // Rows returned here have mine true and sendFailed and deleted false, because the
            // WHERE clause filters on exactly those columns.
            final boolean _tmpMine;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMine);
            _tmpMine = _tmp != 0;
            final String _tmpReceipt;
            _tmpReceipt = _cursor.getString(_cursorIndexOfReceipt);
            final String _tmpNoticeKind;
            _tmpNoticeKind = _cursor.getString(_cursorIndexOfNoticeKind);
            final String _tmpMediaKind;
            _tmpMediaKind = _cursor.getString(_cursorIndexOfMediaKind);
            final String _tmpFileId;
            _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpMime;
            _tmpMime = _cursor.getString(_cursorIndexOfMime);
            final String _tmpThumbObjectId;
            _tmpThumbObjectId = _cursor.getString(_cursorIndexOfThumbObjectId);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpWaveform;
            _tmpWaveform = _cursor.getString(_cursorIndexOfWaveform);
            final String _tmpCaption;
            _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpArtist;
            _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final int _tmpGroupIndex;
            _tmpGroupIndex = _cursor.getInt(_cursorIndexOfGroupIndex);
            final int _tmpGroupCount;
            _tmpGroupCount = _cursor.getInt(_cursorIndexOfGroupCount);
            final String _tmpLinkKind;
            _tmpLinkKind = _cursor.getString(_cursorIndexOfLinkKind);
            final String _tmpLinkUrl;
            _tmpLinkUrl = _cursor.getString(_cursorIndexOfLinkUrl);
            final String _tmpLinkMeta;
            _tmpLinkMeta = _cursor.getString(_cursorIndexOfLinkMeta);
            final boolean _tmpEdited;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEdited);
            _tmpEdited = _tmp_1 != 0;
            final boolean _tmpDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            final boolean _tmpSendFailed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSendFailed);
            _tmpSendFailed = _tmp_3 != 0;
            final String _tmpReplyToId;
            _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            final String _tmpReplyToJid;
            _tmpReplyToJid = _cursor.getString(_cursorIndexOfReplyToJid);
            final String _tmpReplyToName;
            _tmpReplyToName = _cursor.getString(_cursorIndexOfReplyToName);
            final String _tmpReplyToBody;
            _tmpReplyToBody = _cursor.getString(_cursorIndexOfReplyToBody);
            final String _tmpForwardFromJid;
            _tmpForwardFromJid = _cursor.getString(_cursorIndexOfForwardFromJid);
            final String _tmpForwardFromName;
            _tmpForwardFromName = _cursor.getString(_cursorIndexOfForwardFromName);
            final int _tmpCommentCount;
            _tmpCommentCount = _cursor.getInt(_cursorIndexOfCommentCount);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            _item = new MessageEntity(_tmpAccountJid,_tmpDialogId,_tmpOriginId,_tmpFromId,_tmpFromName,_tmpText,_tmpCreatedAt,_tmpMine,_tmpReceipt,_tmpNoticeKind,_tmpMediaKind,_tmpFileId,_tmpFileName,_tmpMime,_tmpThumbObjectId,_tmpSize,_tmpDurationMs,_tmpWidth,_tmpHeight,_tmpWaveform,_tmpCaption,_tmpTitle,_tmpArtist,_tmpGroupId,_tmpGroupIndex,_tmpGroupCount,_tmpLinkKind,_tmpLinkUrl,_tmpLinkMeta,_tmpEdited,_tmpDeleted,_tmpSendFailed,_tmpReplyToId,_tmpReplyToJid,_tmpReplyToName,_tmpReplyToBody,_tmpForwardFromJid,_tmpForwardFromName,_tmpCommentCount,_tmpViews);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Delivers the non-deleted rows of one group inside a dialog, ordered by groupIndex and then by
  // createdAt for rows sharing an index. There is no LIMIT, so the list holds every live member; a
  // deleted member leaves a gap, for example indexes 0 and 2 when member 1 is deleted.
  @Override
  public Object byGroupId(final String accountJid, final String dialogId, final String groupId,
      final Continuation<? super List<MessageEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM messages\n"
            + "        WHERE accountJid = ? AND dialogId = ? AND groupId = ? AND deleted = 0\n"
            + "        ORDER BY groupIndex ASC, createdAt ASC\n"
            + "        ";
    // Three string placeholders, account, dialog and group id, in SQL order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    _statement.bindString(_argIndex, dialogId);
    _argIndex = 3;
    _statement.bindString(_argIndex, groupId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountJid = CursorUtil.getColumnIndexOrThrow(_cursor, "accountJid");
          final int _cursorIndexOfDialogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dialogId");
          final int _cursorIndexOfOriginId = CursorUtil.getColumnIndexOrThrow(_cursor, "originId");
          final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
          final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "fromName");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "mine");
          final int _cursorIndexOfReceipt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt");
          final int _cursorIndexOfNoticeKind = CursorUtil.getColumnIndexOrThrow(_cursor, "noticeKind");
          final int _cursorIndexOfMediaKind = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaKind");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
          final int _cursorIndexOfThumbObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbObjectId");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIndex");
          final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "groupCount");
          final int _cursorIndexOfLinkKind = CursorUtil.getColumnIndexOrThrow(_cursor, "linkKind");
          final int _cursorIndexOfLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "linkUrl");
          final int _cursorIndexOfLinkMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "linkMeta");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "edited");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfSendFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "sendFailed");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyToJid = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToJid");
          final int _cursorIndexOfReplyToName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToName");
          final int _cursorIndexOfReplyToBody = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToBody");
          final int _cursorIndexOfForwardFromJid = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromJid");
          final int _cursorIndexOfForwardFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromName");
          final int _cursorIndexOfCommentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentCount");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          // Entries arrive in group order, and the list size can be smaller than a row's stored
          // groupCount when members are deleted.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpAccountJid;
            _tmpAccountJid = _cursor.getString(_cursorIndexOfAccountJid);
            final String _tmpDialogId;
            _tmpDialogId = _cursor.getString(_cursorIndexOfDialogId);
            final String _tmpOriginId;
            _tmpOriginId = _cursor.getString(_cursorIndexOfOriginId);
            final String _tmpFromId;
            _tmpFromId = _cursor.getString(_cursorIndexOfFromId);
            final String _tmpFromName;
            _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final boolean _tmpMine;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMine);
            _tmpMine = _tmp != 0;
            final String _tmpReceipt;
            _tmpReceipt = _cursor.getString(_cursorIndexOfReceipt);
            final String _tmpNoticeKind;
            _tmpNoticeKind = _cursor.getString(_cursorIndexOfNoticeKind);
            final String _tmpMediaKind;
            _tmpMediaKind = _cursor.getString(_cursorIndexOfMediaKind);
            final String _tmpFileId;
            _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpMime;
            _tmpMime = _cursor.getString(_cursorIndexOfMime);
            final String _tmpThumbObjectId;
            _tmpThumbObjectId = _cursor.getString(_cursorIndexOfThumbObjectId);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpWaveform;
            _tmpWaveform = _cursor.getString(_cursorIndexOfWaveform);
            final String _tmpCaption;
            _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpArtist;
            _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final int _tmpGroupIndex;
            _tmpGroupIndex = _cursor.getInt(_cursorIndexOfGroupIndex);
            final int _tmpGroupCount;
            _tmpGroupCount = _cursor.getInt(_cursorIndexOfGroupCount);
            final String _tmpLinkKind;
            _tmpLinkKind = _cursor.getString(_cursorIndexOfLinkKind);
            final String _tmpLinkUrl;
            _tmpLinkUrl = _cursor.getString(_cursorIndexOfLinkUrl);
            final String _tmpLinkMeta;
            _tmpLinkMeta = _cursor.getString(_cursorIndexOfLinkMeta);
            final boolean _tmpEdited;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEdited);
            _tmpEdited = _tmp_1 != 0;
            final boolean _tmpDeleted;
            final int _tmp_2;
            // deleted reads false for every row here, since the query keeps only deleted = 0.
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            final boolean _tmpSendFailed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSendFailed);
            _tmpSendFailed = _tmp_3 != 0;
            final String _tmpReplyToId;
            _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            final String _tmpReplyToJid;
            _tmpReplyToJid = _cursor.getString(_cursorIndexOfReplyToJid);
            final String _tmpReplyToName;
            _tmpReplyToName = _cursor.getString(_cursorIndexOfReplyToName);
            final String _tmpReplyToBody;
            _tmpReplyToBody = _cursor.getString(_cursorIndexOfReplyToBody);
            final String _tmpForwardFromJid;
            _tmpForwardFromJid = _cursor.getString(_cursorIndexOfForwardFromJid);
            final String _tmpForwardFromName;
            _tmpForwardFromName = _cursor.getString(_cursorIndexOfForwardFromName);
            final int _tmpCommentCount;
            _tmpCommentCount = _cursor.getInt(_cursorIndexOfCommentCount);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            _item = new MessageEntity(_tmpAccountJid,_tmpDialogId,_tmpOriginId,_tmpFromId,_tmpFromName,_tmpText,_tmpCreatedAt,_tmpMine,_tmpReceipt,_tmpNoticeKind,_tmpMediaKind,_tmpFileId,_tmpFileName,_tmpMime,_tmpThumbObjectId,_tmpSize,_tmpDurationMs,_tmpWidth,_tmpHeight,_tmpWaveform,_tmpCaption,_tmpTitle,_tmpArtist,_tmpGroupId,_tmpGroupIndex,_tmpGroupCount,_tmpLinkKind,_tmpLinkUrl,_tmpLinkMeta,_tmpEdited,_tmpDeleted,_tmpSendFailed,_tmpReplyToId,_tmpReplyToJid,_tmpReplyToName,_tmpReplyToBody,_tmpForwardFromJid,_tmpForwardFromName,_tmpCommentCount,_tmpViews);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Delivers the newest non-deleted row of one dialog, or null if the dialog holds none; createdAt
  // and then rowId, both descending, pick the row, so the row with the higher rowid wins a
  // timestamp tie.
  @Override
  public Object lastAlive(final String accountJid, final String dialogId,
      final Continuation<? super MessageEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM messages\n"
            + "        WHERE accountJid = ? AND dialogId = ? AND deleted = 0\n"
            + "        ORDER BY createdAt DESC, rowId DESC\n"
            + "        LIMIT 1\n"
            + "        ";
    // Two placeholders, account then dialog; LIMIT 1 is fixed in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    _statement.bindString(_argIndex, dialogId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      public MessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountJid = CursorUtil.getColumnIndexOrThrow(_cursor, "accountJid");
          final int _cursorIndexOfDialogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dialogId");
          final int _cursorIndexOfOriginId = CursorUtil.getColumnIndexOrThrow(_cursor, "originId");
          final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
          final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "fromName");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "mine");
          final int _cursorIndexOfReceipt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt");
          final int _cursorIndexOfNoticeKind = CursorUtil.getColumnIndexOrThrow(_cursor, "noticeKind");
          final int _cursorIndexOfMediaKind = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaKind");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
          final int _cursorIndexOfThumbObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbObjectId");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIndex");
          final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "groupCount");
          final int _cursorIndexOfLinkKind = CursorUtil.getColumnIndexOrThrow(_cursor, "linkKind");
          final int _cursorIndexOfLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "linkUrl");
          final int _cursorIndexOfLinkMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "linkMeta");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "edited");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfSendFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "sendFailed");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyToJid = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToJid");
          final int _cursorIndexOfReplyToName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToName");
          final int _cursorIndexOfReplyToBody = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToBody");
          final int _cursorIndexOfForwardFromJid = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromJid");
          final int _cursorIndexOfForwardFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromName");
          final int _cursorIndexOfCommentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentCount");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final MessageEntity _result;
          // LIMIT 1 means the cursor holds at most one row, read here if present.
          if (_cursor.moveToFirst()) {
            final String _tmpAccountJid;
            _tmpAccountJid = _cursor.getString(_cursorIndexOfAccountJid);
            final String _tmpDialogId;
            _tmpDialogId = _cursor.getString(_cursorIndexOfDialogId);
            final String _tmpOriginId;
            _tmpOriginId = _cursor.getString(_cursorIndexOfOriginId);
            final String _tmpFromId;
            _tmpFromId = _cursor.getString(_cursorIndexOfFromId);
            final String _tmpFromName;
            _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final boolean _tmpMine;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMine);
            _tmpMine = _tmp != 0;
            final String _tmpReceipt;
            _tmpReceipt = _cursor.getString(_cursorIndexOfReceipt);
            final String _tmpNoticeKind;
            _tmpNoticeKind = _cursor.getString(_cursorIndexOfNoticeKind);
            final String _tmpMediaKind;
            _tmpMediaKind = _cursor.getString(_cursorIndexOfMediaKind);
            final String _tmpFileId;
            _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpMime;
            _tmpMime = _cursor.getString(_cursorIndexOfMime);
            final String _tmpThumbObjectId;
            _tmpThumbObjectId = _cursor.getString(_cursorIndexOfThumbObjectId);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpWaveform;
            _tmpWaveform = _cursor.getString(_cursorIndexOfWaveform);
            final String _tmpCaption;
            _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpArtist;
            _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final int _tmpGroupIndex;
            _tmpGroupIndex = _cursor.getInt(_cursorIndexOfGroupIndex);
            final int _tmpGroupCount;
            _tmpGroupCount = _cursor.getInt(_cursorIndexOfGroupCount);
            final String _tmpLinkKind;
            _tmpLinkKind = _cursor.getString(_cursorIndexOfLinkKind);
            final String _tmpLinkUrl;
            _tmpLinkUrl = _cursor.getString(_cursorIndexOfLinkUrl);
            final String _tmpLinkMeta;
            _tmpLinkMeta = _cursor.getString(_cursorIndexOfLinkMeta);
            final boolean _tmpEdited;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEdited);
            _tmpEdited = _tmp_1 != 0;
            final boolean _tmpDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            final boolean _tmpSendFailed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSendFailed);
            _tmpSendFailed = _tmp_3 != 0;
            final String _tmpReplyToId;
            _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            final String _tmpReplyToJid;
            _tmpReplyToJid = _cursor.getString(_cursorIndexOfReplyToJid);
            final String _tmpReplyToName;
            _tmpReplyToName = _cursor.getString(_cursorIndexOfReplyToName);
            final String _tmpReplyToBody;
            _tmpReplyToBody = _cursor.getString(_cursorIndexOfReplyToBody);
            final String _tmpForwardFromJid;
            _tmpForwardFromJid = _cursor.getString(_cursorIndexOfForwardFromJid);
            final String _tmpForwardFromName;
            _tmpForwardFromName = _cursor.getString(_cursorIndexOfForwardFromName);
            final int _tmpCommentCount;
            _tmpCommentCount = _cursor.getInt(_cursorIndexOfCommentCount);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            _result = new MessageEntity(_tmpAccountJid,_tmpDialogId,_tmpOriginId,_tmpFromId,_tmpFromName,_tmpText,_tmpCreatedAt,_tmpMine,_tmpReceipt,_tmpNoticeKind,_tmpMediaKind,_tmpFileId,_tmpFileName,_tmpMime,_tmpThumbObjectId,_tmpSize,_tmpDurationMs,_tmpWidth,_tmpHeight,_tmpWaveform,_tmpCaption,_tmpTitle,_tmpArtist,_tmpGroupId,_tmpGroupIndex,_tmpGroupCount,_tmpLinkKind,_tmpLinkUrl,_tmpLinkMeta,_tmpEdited,_tmpDeleted,_tmpSendFailed,_tmpReplyToId,_tmpReplyToJid,_tmpReplyToName,_tmpReplyToBody,_tmpForwardFromJid,_tmpForwardFromName,_tmpCommentCount,_tmpViews);
          } else {
            // Empty dialog, or a dialog holding only deleted rows: the result is null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds the newest non-deleted row of the account that belongs to dialogId or to up to three
  // related dialog ids: an exact peer id, an exact group id and a LIKE pattern. An empty string
  // for peer, groupId or roomLike switches its branch off, so passing three empties makes this
  // return the same row as lastAlive for dialogId.
  @Override
  public Object lastAliveLinked(final String accountJid, final String dialogId, final String peer,
      final String groupId, final String roomLike, final Continuation<? super MessageEntity> $completion) {
    // Each optional branch is written as (? != '' AND dialogId = ?), so the emptiness test and the
    // match use separate placeholders; the plain dialogId = ? branch has no guard, so an empty
    // dialogId still matches rows stored with an empty dialog id.
    final String _sql = "\n"
            + "        SELECT * FROM messages\n"
            + "        WHERE accountJid = ? AND deleted = 0\n"
            + "          AND (\n"
            + "            dialogId = ?\n"
            + "            OR (? != '' AND dialogId = ?)\n"
            + "            OR (? != '' AND dialogId = ?)\n"
            + "            OR (? != '' AND dialogId LIKE ?)\n"
            + "          )\n"
            + "        ORDER BY createdAt DESC, rowId DESC\n"
            + "        LIMIT 1\n"
            + "        ";
    // Eight placeholders: accountJid and dialogId once each, then peer, groupId and roomLike twice
    // each, in the order they appear in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 8);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    _statement.bindString(_argIndex, dialogId);
    _argIndex = 3;
    _statement.bindString(_argIndex, peer);
    _argIndex = 4;
    _statement.bindString(_argIndex, peer);
    _argIndex = 5;
    _statement.bindString(_argIndex, groupId);
    _argIndex = 6;
    _statement.bindString(_argIndex, groupId);
    _argIndex = 7;
    // roomLike is a LIKE pattern, so % and _ in it act as wildcards; for example 'abc%' matches
    // dialog ids starting with abc, and SQLite's LIKE ignores ASCII letter case by default.
    _statement.bindString(_argIndex, roomLike);
    _argIndex = 8;
    _statement.bindString(_argIndex, roomLike);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      public MessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountJid = CursorUtil.getColumnIndexOrThrow(_cursor, "accountJid");
          final int _cursorIndexOfDialogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dialogId");
          final int _cursorIndexOfOriginId = CursorUtil.getColumnIndexOrThrow(_cursor, "originId");
          final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
          final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "fromName");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "mine");
          final int _cursorIndexOfReceipt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt");
          final int _cursorIndexOfNoticeKind = CursorUtil.getColumnIndexOrThrow(_cursor, "noticeKind");
          final int _cursorIndexOfMediaKind = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaKind");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
          final int _cursorIndexOfThumbObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbObjectId");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIndex");
          final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "groupCount");
          final int _cursorIndexOfLinkKind = CursorUtil.getColumnIndexOrThrow(_cursor, "linkKind");
          final int _cursorIndexOfLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "linkUrl");
          final int _cursorIndexOfLinkMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "linkMeta");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "edited");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfSendFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "sendFailed");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyToJid = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToJid");
          final int _cursorIndexOfReplyToName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToName");
          final int _cursorIndexOfReplyToBody = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToBody");
          final int _cursorIndexOfForwardFromJid = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromJid");
          final int _cursorIndexOfForwardFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromName");
          final int _cursorIndexOfCommentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentCount");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final MessageEntity _result;
          // Only the single newest match across the linked dialogs is mapped; which branch matched
          // it is not reported.
          if (_cursor.moveToFirst()) {
            final String _tmpAccountJid;
            _tmpAccountJid = _cursor.getString(_cursorIndexOfAccountJid);
            final String _tmpDialogId;
            _tmpDialogId = _cursor.getString(_cursorIndexOfDialogId);
            final String _tmpOriginId;
            _tmpOriginId = _cursor.getString(_cursorIndexOfOriginId);
            final String _tmpFromId;
            _tmpFromId = _cursor.getString(_cursorIndexOfFromId);
            final String _tmpFromName;
            _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final boolean _tmpMine;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMine);
            _tmpMine = _tmp != 0;
            final String _tmpReceipt;
            _tmpReceipt = _cursor.getString(_cursorIndexOfReceipt);
            final String _tmpNoticeKind;
            _tmpNoticeKind = _cursor.getString(_cursorIndexOfNoticeKind);
            final String _tmpMediaKind;
            _tmpMediaKind = _cursor.getString(_cursorIndexOfMediaKind);
            final String _tmpFileId;
            _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpMime;
            _tmpMime = _cursor.getString(_cursorIndexOfMime);
            final String _tmpThumbObjectId;
            _tmpThumbObjectId = _cursor.getString(_cursorIndexOfThumbObjectId);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpWaveform;
            _tmpWaveform = _cursor.getString(_cursorIndexOfWaveform);
            final String _tmpCaption;
            _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpArtist;
            _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final int _tmpGroupIndex;
            _tmpGroupIndex = _cursor.getInt(_cursorIndexOfGroupIndex);
            final int _tmpGroupCount;
            _tmpGroupCount = _cursor.getInt(_cursorIndexOfGroupCount);
            final String _tmpLinkKind;
            _tmpLinkKind = _cursor.getString(_cursorIndexOfLinkKind);
            final String _tmpLinkUrl;
            _tmpLinkUrl = _cursor.getString(_cursorIndexOfLinkUrl);
            final String _tmpLinkMeta;
            _tmpLinkMeta = _cursor.getString(_cursorIndexOfLinkMeta);
            final boolean _tmpEdited;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEdited);
            _tmpEdited = _tmp_1 != 0;
            final boolean _tmpDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            final boolean _tmpSendFailed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSendFailed);
            _tmpSendFailed = _tmp_3 != 0;
            final String _tmpReplyToId;
            _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            final String _tmpReplyToJid;
            _tmpReplyToJid = _cursor.getString(_cursorIndexOfReplyToJid);
            final String _tmpReplyToName;
            _tmpReplyToName = _cursor.getString(_cursorIndexOfReplyToName);
            final String _tmpReplyToBody;
            _tmpReplyToBody = _cursor.getString(_cursorIndexOfReplyToBody);
            final String _tmpForwardFromJid;
            _tmpForwardFromJid = _cursor.getString(_cursorIndexOfForwardFromJid);
            final String _tmpForwardFromName;
            _tmpForwardFromName = _cursor.getString(_cursorIndexOfForwardFromName);
            final int _tmpCommentCount;
            _tmpCommentCount = _cursor.getInt(_cursorIndexOfCommentCount);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            _result = new MessageEntity(_tmpAccountJid,_tmpDialogId,_tmpOriginId,_tmpFromId,_tmpFromName,_tmpText,_tmpCreatedAt,_tmpMine,_tmpReceipt,_tmpNoticeKind,_tmpMediaKind,_tmpFileId,_tmpFileName,_tmpMime,_tmpThumbObjectId,_tmpSize,_tmpDurationMs,_tmpWidth,_tmpHeight,_tmpWaveform,_tmpCaption,_tmpTitle,_tmpArtist,_tmpGroupId,_tmpGroupIndex,_tmpGroupCount,_tmpLinkKind,_tmpLinkUrl,_tmpLinkMeta,_tmpEdited,_tmpDeleted,_tmpSendFailed,_tmpReplyToId,_tmpReplyToJid,_tmpReplyToName,_tmpReplyToBody,_tmpForwardFromJid,_tmpForwardFromName,_tmpCommentCount,_tmpViews);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts the account's rows carrying the origin id across dialogs; 0 means the id is unknown to
  // this account, and more than 1 means it is stored in several rows.
  @Override
  public Object countOrigin(final String accountJid, final String originId,
      final Continuation<? super Integer> $completion) {
    // Only one numeric column is selected, so no name lookup is needed and the value is read at
    // position 0.
    final String _sql = "SELECT COUNT(*) FROM messages WHERE accountJid = ? AND originId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    _statement.bindString(_argIndex, originId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) without GROUP BY yields one row even when nothing matches, so this branch is
          // the one taken and getInt(0) reads the count; the 0 fallback covers a cursor without
          // rows.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts non-deleted rows in one dialog that reference fileId, leaving out the row whose origin
  // id is exceptId. Example: three rows share the file, one is exceptId and one is deleted, so the
  // result is 1; a result of 0 means no other live message in the dialog uses that file.
  @Override
  public Object countAliveFile(final String accountJid, final String dialogId,
      final String fileId, final String exceptId, final Continuation<? super Integer> $completion) {
    // originId != ? drops the excepted row; a row with a NULL originId would also be dropped,
    // since any comparison with NULL is not true.
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM messages\n"
            + "        WHERE accountJid = ? AND dialogId = ? AND fileId = ?\n"
            + "          AND deleted = 0 AND originId != ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    _statement.bindString(_argIndex, dialogId);
    _argIndex = 3;
    _statement.bindString(_argIndex, fileId);
    _argIndex = 4;
    // exceptId sits on the fourth placeholder, after account, dialog and file id.
    _statement.bindString(_argIndex, exceptId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Delivers every non-deleted row of one dialog with no ORDER BY and no LIMIT, so the list order
  // is whatever SQLite produces and its size grows with the dialog; callers that need an order
  // must sort the result.
  @Override
  public Object aliveInDialog(final String accountJid, final String dialogId,
      final Continuation<? super List<MessageEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM messages\n"
            + "        WHERE accountJid = ? AND dialogId = ? AND deleted = 0\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    _statement.bindString(_argIndex, dialogId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountJid = CursorUtil.getColumnIndexOrThrow(_cursor, "accountJid");
          final int _cursorIndexOfDialogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dialogId");
          final int _cursorIndexOfOriginId = CursorUtil.getColumnIndexOrThrow(_cursor, "originId");
          final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
          final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "fromName");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "mine");
          final int _cursorIndexOfReceipt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt");
          final int _cursorIndexOfNoticeKind = CursorUtil.getColumnIndexOrThrow(_cursor, "noticeKind");
          final int _cursorIndexOfMediaKind = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaKind");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
          final int _cursorIndexOfThumbObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbObjectId");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIndex");
          final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "groupCount");
          final int _cursorIndexOfLinkKind = CursorUtil.getColumnIndexOrThrow(_cursor, "linkKind");
          final int _cursorIndexOfLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "linkUrl");
          final int _cursorIndexOfLinkMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "linkMeta");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "edited");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfSendFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "sendFailed");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyToJid = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToJid");
          final int _cursorIndexOfReplyToName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToName");
          final int _cursorIndexOfReplyToBody = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToBody");
          final int _cursorIndexOfForwardFromJid = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromJid");
          final int _cursorIndexOfForwardFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromName");
          final int _cursorIndexOfCommentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentCount");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          // The whole live dialog is built in memory, one MessageEntity per row, sized from the
          // cursor's count.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpAccountJid;
            _tmpAccountJid = _cursor.getString(_cursorIndexOfAccountJid);
            final String _tmpDialogId;
            _tmpDialogId = _cursor.getString(_cursorIndexOfDialogId);
            final String _tmpOriginId;
            _tmpOriginId = _cursor.getString(_cursorIndexOfOriginId);
            final String _tmpFromId;
            _tmpFromId = _cursor.getString(_cursorIndexOfFromId);
            final String _tmpFromName;
            _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final boolean _tmpMine;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMine);
            _tmpMine = _tmp != 0;
            final String _tmpReceipt;
            _tmpReceipt = _cursor.getString(_cursorIndexOfReceipt);
            final String _tmpNoticeKind;
            _tmpNoticeKind = _cursor.getString(_cursorIndexOfNoticeKind);
            final String _tmpMediaKind;
            _tmpMediaKind = _cursor.getString(_cursorIndexOfMediaKind);
            final String _tmpFileId;
            _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpMime;
            _tmpMime = _cursor.getString(_cursorIndexOfMime);
            final String _tmpThumbObjectId;
            _tmpThumbObjectId = _cursor.getString(_cursorIndexOfThumbObjectId);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpWaveform;
            _tmpWaveform = _cursor.getString(_cursorIndexOfWaveform);
            final String _tmpCaption;
            _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpArtist;
            _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final int _tmpGroupIndex;
            _tmpGroupIndex = _cursor.getInt(_cursorIndexOfGroupIndex);
            final int _tmpGroupCount;
            _tmpGroupCount = _cursor.getInt(_cursorIndexOfGroupCount);
            final String _tmpLinkKind;
            _tmpLinkKind = _cursor.getString(_cursorIndexOfLinkKind);
            final String _tmpLinkUrl;
            _tmpLinkUrl = _cursor.getString(_cursorIndexOfLinkUrl);
            final String _tmpLinkMeta;
            _tmpLinkMeta = _cursor.getString(_cursorIndexOfLinkMeta);
            final boolean _tmpEdited;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEdited);
            _tmpEdited = _tmp_1 != 0;
            final boolean _tmpDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            final boolean _tmpSendFailed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSendFailed);
            _tmpSendFailed = _tmp_3 != 0;
            final String _tmpReplyToId;
            _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            final String _tmpReplyToJid;
            _tmpReplyToJid = _cursor.getString(_cursorIndexOfReplyToJid);
            final String _tmpReplyToName;
            _tmpReplyToName = _cursor.getString(_cursorIndexOfReplyToName);
            final String _tmpReplyToBody;
            _tmpReplyToBody = _cursor.getString(_cursorIndexOfReplyToBody);
            final String _tmpForwardFromJid;
            _tmpForwardFromJid = _cursor.getString(_cursorIndexOfForwardFromJid);
            final String _tmpForwardFromName;
            _tmpForwardFromName = _cursor.getString(_cursorIndexOfForwardFromName);
            final int _tmpCommentCount;
            _tmpCommentCount = _cursor.getInt(_cursorIndexOfCommentCount);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            _item = new MessageEntity(_tmpAccountJid,_tmpDialogId,_tmpOriginId,_tmpFromId,_tmpFromName,_tmpText,_tmpCreatedAt,_tmpMine,_tmpReceipt,_tmpNoticeKind,_tmpMediaKind,_tmpFileId,_tmpFileName,_tmpMime,_tmpThumbObjectId,_tmpSize,_tmpDurationMs,_tmpWidth,_tmpHeight,_tmpWaveform,_tmpCaption,_tmpTitle,_tmpArtist,_tmpGroupId,_tmpGroupIndex,_tmpGroupCount,_tmpLinkKind,_tmpLinkUrl,_tmpLinkMeta,_tmpEdited,_tmpDeleted,_tmpSendFailed,_tmpReplyToId,_tmpReplyToJid,_tmpReplyToName,_tmpReplyToBody,_tmpForwardFromJid,_tmpForwardFromName,_tmpCommentCount,_tmpViews);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up which dialog holds the account's message with the given origin id, delivering null
  // when no row matches or when the stored dialogId is NULL. Only dialogId is selected, so no
  // MessageEntity is built and the read is cheaper than one.
  @Override
  public Object dialogIdOf(final String accountJid, final String originId,
      final Continuation<? super String> $completion) {
    final String _sql = "\n"
            + "        SELECT dialogId FROM messages\n"
            + "        WHERE accountJid = ? AND originId = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    _statement.bindString(_argIndex, originId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            // isNull is checked before getString so a NULL column becomes null explicitly, rather
            // than depending on what the cursor implementation's getString does for NULL.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            // No matching row also gives null, so the return value alone cannot separate a missing
            // row from a NULL dialog id.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads, without changing anything, the non-deleted rows of one dialog whose noticeKind is
  // 'history-cleared'; these notice rows are among those deleteBefore keeps. The list has no ORDER
  // BY and may be empty.
  @Override
  public Object clearNotices(final String accountJid, final String dialogId,
      final Continuation<? super List<MessageEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM messages\n"
            + "        WHERE accountJid = ? AND dialogId = ?\n"
            + "          AND noticeKind = 'history-cleared' AND deleted = 0\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    _statement.bindString(_argIndex, dialogId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountJid = CursorUtil.getColumnIndexOrThrow(_cursor, "accountJid");
          final int _cursorIndexOfDialogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dialogId");
          final int _cursorIndexOfOriginId = CursorUtil.getColumnIndexOrThrow(_cursor, "originId");
          final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
          final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "fromName");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "mine");
          final int _cursorIndexOfReceipt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt");
          final int _cursorIndexOfNoticeKind = CursorUtil.getColumnIndexOrThrow(_cursor, "noticeKind");
          final int _cursorIndexOfMediaKind = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaKind");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
          final int _cursorIndexOfThumbObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbObjectId");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
          final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIndex");
          final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "groupCount");
          final int _cursorIndexOfLinkKind = CursorUtil.getColumnIndexOrThrow(_cursor, "linkKind");
          final int _cursorIndexOfLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "linkUrl");
          final int _cursorIndexOfLinkMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "linkMeta");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "edited");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfSendFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "sendFailed");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReplyToJid = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToJid");
          final int _cursorIndexOfReplyToName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToName");
          final int _cursorIndexOfReplyToBody = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToBody");
          final int _cursorIndexOfForwardFromJid = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromJid");
          final int _cursorIndexOfForwardFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "forwardFromName");
          final int _cursorIndexOfCommentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentCount");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          // One entry per matching notice row; a dialog without such notices yields an empty list,
          // not null.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpAccountJid;
            _tmpAccountJid = _cursor.getString(_cursorIndexOfAccountJid);
            final String _tmpDialogId;
            _tmpDialogId = _cursor.getString(_cursorIndexOfDialogId);
            final String _tmpOriginId;
            _tmpOriginId = _cursor.getString(_cursorIndexOfOriginId);
            final String _tmpFromId;
            _tmpFromId = _cursor.getString(_cursorIndexOfFromId);
            final String _tmpFromName;
            _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final boolean _tmpMine;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMine);
            _tmpMine = _tmp != 0;
            final String _tmpReceipt;
            _tmpReceipt = _cursor.getString(_cursorIndexOfReceipt);
            final String _tmpNoticeKind;
            // noticeKind reads 'history-cleared' for every row here, because the WHERE clause
            // selects only that value.
            _tmpNoticeKind = _cursor.getString(_cursorIndexOfNoticeKind);
            final String _tmpMediaKind;
            _tmpMediaKind = _cursor.getString(_cursorIndexOfMediaKind);
            final String _tmpFileId;
            _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpMime;
            _tmpMime = _cursor.getString(_cursorIndexOfMime);
            final String _tmpThumbObjectId;
            _tmpThumbObjectId = _cursor.getString(_cursorIndexOfThumbObjectId);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpWaveform;
            _tmpWaveform = _cursor.getString(_cursorIndexOfWaveform);
            final String _tmpCaption;
            _tmpCaption = _cursor.getString(_cursorIndexOfCaption);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpArtist;
            _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final int _tmpGroupIndex;
            _tmpGroupIndex = _cursor.getInt(_cursorIndexOfGroupIndex);
            final int _tmpGroupCount;
            _tmpGroupCount = _cursor.getInt(_cursorIndexOfGroupCount);
            final String _tmpLinkKind;
            _tmpLinkKind = _cursor.getString(_cursorIndexOfLinkKind);
            final String _tmpLinkUrl;
            _tmpLinkUrl = _cursor.getString(_cursorIndexOfLinkUrl);
            final String _tmpLinkMeta;
            _tmpLinkMeta = _cursor.getString(_cursorIndexOfLinkMeta);
            final boolean _tmpEdited;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEdited);
            _tmpEdited = _tmp_1 != 0;
            final boolean _tmpDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            final boolean _tmpSendFailed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSendFailed);
            _tmpSendFailed = _tmp_3 != 0;
            final String _tmpReplyToId;
            _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            final String _tmpReplyToJid;
            _tmpReplyToJid = _cursor.getString(_cursorIndexOfReplyToJid);
            final String _tmpReplyToName;
            _tmpReplyToName = _cursor.getString(_cursorIndexOfReplyToName);
            final String _tmpReplyToBody;
            _tmpReplyToBody = _cursor.getString(_cursorIndexOfReplyToBody);
            final String _tmpForwardFromJid;
            _tmpForwardFromJid = _cursor.getString(_cursorIndexOfForwardFromJid);
            final String _tmpForwardFromName;
            _tmpForwardFromName = _cursor.getString(_cursorIndexOfForwardFromName);
            final int _tmpCommentCount;
            _tmpCommentCount = _cursor.getInt(_cursorIndexOfCommentCount);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            _item = new MessageEntity(_tmpAccountJid,_tmpDialogId,_tmpOriginId,_tmpFromId,_tmpFromName,_tmpText,_tmpCreatedAt,_tmpMine,_tmpReceipt,_tmpNoticeKind,_tmpMediaKind,_tmpFileId,_tmpFileName,_tmpMime,_tmpThumbObjectId,_tmpSize,_tmpDurationMs,_tmpWidth,_tmpHeight,_tmpWaveform,_tmpCaption,_tmpTitle,_tmpArtist,_tmpGroupId,_tmpGroupIndex,_tmpGroupCount,_tmpLinkKind,_tmpLinkUrl,_tmpLinkMeta,_tmpEdited,_tmpDeleted,_tmpSendFailed,_tmpReplyToId,_tmpReplyToJid,_tmpReplyToName,_tmpReplyToBody,_tmpForwardFromJid,_tmpForwardFromName,_tmpCommentCount,_tmpViews);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports the type converters this DAO depends on; the list is empty because each column maps
  // straight to a String, long, int or boolean field that the cursor getters and statement bind
  // methods handle without conversion.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
