package im.qilin.app.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.processing.Generated;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class DialogMetaDao_Impl implements DialogMetaDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DialogMetaEntity> __insertionAdapterOfDialogMetaEntity;

  private final SharedSQLiteStatement __preparedStmtOfMarkRead;

  private final SharedSQLiteStatement __preparedStmtOfClearAccount;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfRekeyAccount;

  private final SharedSQLiteStatement __preparedStmtOfSetMuted;

  private final SharedSQLiteStatement __preparedStmtOfSetAutoDeletePolicy;

  public DialogMetaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDialogMetaEntity = new EntityInsertionAdapter<DialogMetaEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `dialog_meta` (`accountJid`,`dialogId`,`title`,`kind`,`peer`,`last`,`lastAt`,`lastFrom`,`unread`,`readAt`,`muted`,`system`,`locked`,`isPublic`,`avatar`,`clearedAt`,`autoDeleteHours`,`planKey`,`stranger`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DialogMetaEntity entity) {
        statement.bindString(1, entity.getAccountJid());
        statement.bindString(2, entity.getDialogId());
        statement.bindString(3, entity.getTitle());
        statement.bindString(4, entity.getKind());
        statement.bindString(5, entity.getPeer());
        statement.bindString(6, entity.getLast());
        statement.bindString(7, entity.getLastAt());
        statement.bindString(8, entity.getLastFrom());
        statement.bindLong(9, entity.getUnread());
        statement.bindString(10, entity.getReadAt());
        final int _tmp = entity.getMuted() ? 1 : 0;
        statement.bindLong(11, _tmp);
        final int _tmp_1 = entity.getSystem() ? 1 : 0;
        statement.bindLong(12, _tmp_1);
        final int _tmp_2 = entity.getLocked() ? 1 : 0;
        statement.bindLong(13, _tmp_2);
        final int _tmp_3 = entity.isPublic() ? 1 : 0;
        statement.bindLong(14, _tmp_3);
        statement.bindString(15, entity.getAvatar());
        statement.bindString(16, entity.getClearedAt());
        statement.bindLong(17, entity.getAutoDeleteHours());
        statement.bindString(18, entity.getPlanKey());
        final int _tmp_4 = entity.getStranger() ? 1 : 0;
        statement.bindLong(19, _tmp_4);
      }
    };
    this.__preparedStmtOfMarkRead = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE dialog_meta SET unread = 0, readAt = ?\n"
                + "        WHERE accountJid = ? AND dialogId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfClearAccount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM dialog_meta WHERE accountJid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM dialog_meta WHERE accountJid = ? AND dialogId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRekeyAccount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE OR IGNORE dialog_meta SET accountJid = ? WHERE accountJid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetMuted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE dialog_meta SET muted = ?\n"
                + "        WHERE accountJid = ? AND dialogId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfSetAutoDeletePolicy = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE dialog_meta SET clearedAt = ?, autoDeleteHours = ?\n"
                + "        WHERE accountJid = ? AND dialogId = ?\n"
                + "        ";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final DialogMetaEntity row, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfDialogMetaEntity.insertAndReturnId(row);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<DialogMetaEntity> rows,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> DialogMetaDao.DefaultImpls.upsertAll(DialogMetaDao_Impl.this, rows, __cont), $completion);
  }

  @Override
  public Object markRead(final String accountJid, final String dialogId, final String readAt,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkRead.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, readAt);
        _argIndex = 2;
        _stmt.bindString(_argIndex, accountJid);
        _argIndex = 3;
        _stmt.bindString(_argIndex, dialogId);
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
          __preparedStmtOfMarkRead.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearAccount(final String accountJid, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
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

  @Override
  public Object delete(final String accountJid, final String dialogId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, accountJid);
        _argIndex = 2;
        _stmt.bindString(_argIndex, dialogId);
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
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object rekeyAccount(final String fromJid, final String toJid,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRekeyAccount.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, toJid);
        _argIndex = 2;
        _stmt.bindString(_argIndex, fromJid);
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
          __preparedStmtOfRekeyAccount.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object setMuted(final String accountJid, final String dialogId, final boolean muted,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetMuted.acquire();
        int _argIndex = 1;
        final int _tmp = muted ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, accountJid);
        _argIndex = 3;
        _stmt.bindString(_argIndex, dialogId);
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
          __preparedStmtOfSetMuted.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object setAutoDeletePolicy(final String accountJid, final String dialogId,
      final String clearedAt, final int hours, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetAutoDeletePolicy.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, clearedAt);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, hours);
        _argIndex = 3;
        _stmt.bindString(_argIndex, accountJid);
        _argIndex = 4;
        _stmt.bindString(_argIndex, dialogId);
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
          __preparedStmtOfSetAutoDeletePolicy.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object list(final String accountJid,
      final Continuation<? super List<DialogMetaEntity>> $completion) {
    final String _sql = "SELECT * FROM dialog_meta WHERE accountJid = ? ORDER BY lastAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DialogMetaEntity>>() {
      @Override
      @NonNull
      public List<DialogMetaEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountJid = CursorUtil.getColumnIndexOrThrow(_cursor, "accountJid");
          final int _cursorIndexOfDialogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dialogId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfPeer = CursorUtil.getColumnIndexOrThrow(_cursor, "peer");
          final int _cursorIndexOfLast = CursorUtil.getColumnIndexOrThrow(_cursor, "last");
          final int _cursorIndexOfLastAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAt");
          final int _cursorIndexOfLastFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "lastFrom");
          final int _cursorIndexOfUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "unread");
          final int _cursorIndexOfReadAt = CursorUtil.getColumnIndexOrThrow(_cursor, "readAt");
          final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          final int _cursorIndexOfSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "system");
          final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
          final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublic");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfClearedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "clearedAt");
          final int _cursorIndexOfAutoDeleteHours = CursorUtil.getColumnIndexOrThrow(_cursor, "autoDeleteHours");
          final int _cursorIndexOfPlanKey = CursorUtil.getColumnIndexOrThrow(_cursor, "planKey");
          final int _cursorIndexOfStranger = CursorUtil.getColumnIndexOrThrow(_cursor, "stranger");
          final List<DialogMetaEntity> _result = new ArrayList<DialogMetaEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DialogMetaEntity _item;
            final String _item_accountJid;
            _item_accountJid = _cursor.getString(_cursorIndexOfAccountJid);
            final String _item_dialogId;
            _item_dialogId = _cursor.getString(_cursorIndexOfDialogId);
            final String _item_title;
            _item_title = _cursor.getString(_cursorIndexOfTitle);
            final String _item_kind;
            _item_kind = _cursor.getString(_cursorIndexOfKind);
            final String _item_peer;
            _item_peer = _cursor.getString(_cursorIndexOfPeer);
            final String _item_last;
            _item_last = _cursor.getString(_cursorIndexOfLast);
            final String _item_lastAt;
            _item_lastAt = _cursor.getString(_cursorIndexOfLastAt);
            final String _item_lastFrom;
            _item_lastFrom = _cursor.getString(_cursorIndexOfLastFrom);
            final int _item_unread;
            _item_unread = _cursor.getInt(_cursorIndexOfUnread);
            final String _item_readAt;
            _item_readAt = _cursor.getString(_cursorIndexOfReadAt);
            final boolean _item_muted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMuted);
            _item_muted = _tmp != 0;
            final boolean _item_system;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSystem);
            _item_system = _tmp_1 != 0;
            final boolean _item_locked;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfLocked);
            _item_locked = _tmp_2 != 0;
            final boolean _item_isPublic;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsPublic);
            _item_isPublic = _tmp_3 != 0;
            final String _item_avatar;
            _item_avatar = _cursor.getString(_cursorIndexOfAvatar);
            final String _item_clearedAt;
            _item_clearedAt = _cursor.getString(_cursorIndexOfClearedAt);
            final int _item_autoDeleteHours;
            _item_autoDeleteHours = _cursor.getInt(_cursorIndexOfAutoDeleteHours);
            final String _item_planKey;
            _item_planKey = _cursor.getString(_cursorIndexOfPlanKey);
            final boolean _item_stranger;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfStranger);
            _item_stranger = _tmp_4 != 0;
            _item = new DialogMetaEntity(_item_accountJid,_item_dialogId,_item_title,_item_kind,_item_peer,_item_last,_item_lastAt,_item_lastFrom,_item_unread,_item_readAt,_item_muted,_item_system,_item_locked,_item_isPublic,_item_avatar,_item_clearedAt,_item_autoDeleteHours,_item_planKey,_item_stranger);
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

  @Override
  public Object get(final String accountJid, final String dialogId,
      final Continuation<? super DialogMetaEntity> $completion) {
    final String _sql = "SELECT * FROM dialog_meta WHERE accountJid = ? AND dialogId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    _statement.bindString(_argIndex, dialogId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DialogMetaEntity>() {
      @Override
      @Nullable
      public DialogMetaEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountJid = CursorUtil.getColumnIndexOrThrow(_cursor, "accountJid");
          final int _cursorIndexOfDialogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dialogId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfPeer = CursorUtil.getColumnIndexOrThrow(_cursor, "peer");
          final int _cursorIndexOfLast = CursorUtil.getColumnIndexOrThrow(_cursor, "last");
          final int _cursorIndexOfLastAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAt");
          final int _cursorIndexOfLastFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "lastFrom");
          final int _cursorIndexOfUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "unread");
          final int _cursorIndexOfReadAt = CursorUtil.getColumnIndexOrThrow(_cursor, "readAt");
          final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          final int _cursorIndexOfSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "system");
          final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
          final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublic");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfClearedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "clearedAt");
          final int _cursorIndexOfAutoDeleteHours = CursorUtil.getColumnIndexOrThrow(_cursor, "autoDeleteHours");
          final int _cursorIndexOfPlanKey = CursorUtil.getColumnIndexOrThrow(_cursor, "planKey");
          final int _cursorIndexOfStranger = CursorUtil.getColumnIndexOrThrow(_cursor, "stranger");
          final DialogMetaEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpAccountJid;
            _tmpAccountJid = _cursor.getString(_cursorIndexOfAccountJid);
            final String _tmpDialogId;
            _tmpDialogId = _cursor.getString(_cursorIndexOfDialogId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpPeer;
            _tmpPeer = _cursor.getString(_cursorIndexOfPeer);
            final String _tmpLast;
            _tmpLast = _cursor.getString(_cursorIndexOfLast);
            final String _tmpLastAt;
            _tmpLastAt = _cursor.getString(_cursorIndexOfLastAt);
            final String _tmpLastFrom;
            _tmpLastFrom = _cursor.getString(_cursorIndexOfLastFrom);
            final int _tmpUnread;
            _tmpUnread = _cursor.getInt(_cursorIndexOfUnread);
            final String _tmpReadAt;
            _tmpReadAt = _cursor.getString(_cursorIndexOfReadAt);
            final boolean _tmpMuted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMuted);
            _tmpMuted = _tmp != 0;
            final boolean _tmpSystem;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSystem);
            _tmpSystem = _tmp_1 != 0;
            final boolean _tmpLocked;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfLocked);
            _tmpLocked = _tmp_2 != 0;
            final boolean _tmpIsPublic;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsPublic);
            _tmpIsPublic = _tmp_3 != 0;
            final String _tmpAvatar;
            _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            final String _tmpClearedAt;
            _tmpClearedAt = _cursor.getString(_cursorIndexOfClearedAt);
            final int _tmpAutoDeleteHours;
            _tmpAutoDeleteHours = _cursor.getInt(_cursorIndexOfAutoDeleteHours);
            final String _tmpPlanKey;
            _tmpPlanKey = _cursor.getString(_cursorIndexOfPlanKey);
            final boolean _tmpStranger;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfStranger);
            _tmpStranger = _tmp_4 != 0;
            _result = new DialogMetaEntity(_tmpAccountJid,_tmpDialogId,_tmpTitle,_tmpKind,_tmpPeer,_tmpLast,_tmpLastAt,_tmpLastFrom,_tmpUnread,_tmpReadAt,_tmpMuted,_tmpSystem,_tmpLocked,_tmpIsPublic,_tmpAvatar,_tmpClearedAt,_tmpAutoDeleteHours,_tmpPlanKey,_tmpStranger);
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

  @Override
  public Object getByPeer(final String accountJid, final String peer,
      final Continuation<? super DialogMetaEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM dialog_meta\n"
            + "        WHERE accountJid = ? AND lower(peer) = lower(?)\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountJid);
    _argIndex = 2;
    _statement.bindString(_argIndex, peer);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DialogMetaEntity>() {
      @Override
      @Nullable
      public DialogMetaEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountJid = CursorUtil.getColumnIndexOrThrow(_cursor, "accountJid");
          final int _cursorIndexOfDialogId = CursorUtil.getColumnIndexOrThrow(_cursor, "dialogId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfPeer = CursorUtil.getColumnIndexOrThrow(_cursor, "peer");
          final int _cursorIndexOfLast = CursorUtil.getColumnIndexOrThrow(_cursor, "last");
          final int _cursorIndexOfLastAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAt");
          final int _cursorIndexOfLastFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "lastFrom");
          final int _cursorIndexOfUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "unread");
          final int _cursorIndexOfReadAt = CursorUtil.getColumnIndexOrThrow(_cursor, "readAt");
          final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          final int _cursorIndexOfSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "system");
          final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
          final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublic");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfClearedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "clearedAt");
          final int _cursorIndexOfAutoDeleteHours = CursorUtil.getColumnIndexOrThrow(_cursor, "autoDeleteHours");
          final int _cursorIndexOfPlanKey = CursorUtil.getColumnIndexOrThrow(_cursor, "planKey");
          final int _cursorIndexOfStranger = CursorUtil.getColumnIndexOrThrow(_cursor, "stranger");
          final DialogMetaEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpAccountJid;
            _tmpAccountJid = _cursor.getString(_cursorIndexOfAccountJid);
            final String _tmpDialogId;
            _tmpDialogId = _cursor.getString(_cursorIndexOfDialogId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpPeer;
            _tmpPeer = _cursor.getString(_cursorIndexOfPeer);
            final String _tmpLast;
            _tmpLast = _cursor.getString(_cursorIndexOfLast);
            final String _tmpLastAt;
            _tmpLastAt = _cursor.getString(_cursorIndexOfLastAt);
            final String _tmpLastFrom;
            _tmpLastFrom = _cursor.getString(_cursorIndexOfLastFrom);
            final int _tmpUnread;
            _tmpUnread = _cursor.getInt(_cursorIndexOfUnread);
            final String _tmpReadAt;
            _tmpReadAt = _cursor.getString(_cursorIndexOfReadAt);
            final boolean _tmpMuted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMuted);
            _tmpMuted = _tmp != 0;
            final boolean _tmpSystem;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSystem);
            _tmpSystem = _tmp_1 != 0;
            final boolean _tmpLocked;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfLocked);
            _tmpLocked = _tmp_2 != 0;
            final boolean _tmpIsPublic;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsPublic);
            _tmpIsPublic = _tmp_3 != 0;
            final String _tmpAvatar;
            _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            final String _tmpClearedAt;
            _tmpClearedAt = _cursor.getString(_cursorIndexOfClearedAt);
            final int _tmpAutoDeleteHours;
            _tmpAutoDeleteHours = _cursor.getInt(_cursorIndexOfAutoDeleteHours);
            final String _tmpPlanKey;
            _tmpPlanKey = _cursor.getString(_cursorIndexOfPlanKey);
            final boolean _tmpStranger;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfStranger);
            _tmpStranger = _tmp_4 != 0;
            _result = new DialogMetaEntity(_tmpAccountJid,_tmpDialogId,_tmpTitle,_tmpKind,_tmpPeer,_tmpLast,_tmpLastAt,_tmpLastFrom,_tmpUnread,_tmpReadAt,_tmpMuted,_tmpSystem,_tmpLocked,_tmpIsPublic,_tmpAvatar,_tmpClearedAt,_tmpAutoDeleteHours,_tmpPlanKey,_tmpStranger);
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
