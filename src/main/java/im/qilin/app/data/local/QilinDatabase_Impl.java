/*
 * Opens the app's SQLite database through Room and answers for its two tables. createOpenHelper
 * gives RoomOpenHelper a delegate for schema version 10. The delegate creates the tables on a
 * fresh database and compares the live tables with the expected columns on open. It drops the
 * tables when the database is rebuilt, always passing events on to the callbacks registered with
 * the builder. The invalidation tracker watches both tables, so observers of DAO queries see
 * writes to either. The DAOs are made lazily, once each, and clearAllTables empties both tables in
 * a transaction before reclaiming space.
 */
package im.qilin.app.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of {@link QilinDatabase} (schema version 10), in the shape the Room 2.6.1
 * processor generates. Room.databaseBuilder finds it by name. Tables: `messages` (key accountJid,
 * dialogId, originId) and `dialog_meta` (key accountJid, dialogId), every column NOT NULL, with
 * the columns the DAO implementations bind.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class QilinDatabase_Impl extends QilinDatabase {
  // volatile, so the double-checked locking in messageDao hands a fully built instance to other
  // threads.
  private volatile MessageDao _messageDao;

  private volatile DialogMetaDao _dialogMetaDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // RoomOpenHelper compares version 10 and the identity hash with what the stored database
    // records. The result decides whether it creates, migrates or just opens the database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // This column list, the column map in onValidateSchema and the entity must all agree. A
        // column changed in one place only makes validation fail when the database is opened.
        db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`accountJid` TEXT NOT NULL, `dialogId` TEXT NOT NULL, `originId` TEXT NOT NULL, `fromId` TEXT NOT NULL, `fromName` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `mine` INTEGER NOT NULL, `receipt` TEXT NOT NULL, `noticeKind` TEXT NOT NULL, `mediaKind` TEXT NOT NULL, `fileId` TEXT NOT NULL, `fileName` TEXT NOT NULL, `mime` TEXT NOT NULL, `thumbObjectId` TEXT NOT NULL, `size` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `waveform` TEXT NOT NULL, `caption` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `groupId` TEXT NOT NULL, `groupIndex` INTEGER NOT NULL, `groupCount` INTEGER NOT NULL, `linkKind` TEXT NOT NULL, `linkUrl` TEXT NOT NULL, `linkMeta` TEXT NOT NULL, `edited` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `sendFailed` INTEGER NOT NULL, `replyToId` TEXT NOT NULL, `replyToJid` TEXT NOT NULL, `replyToName` TEXT NOT NULL, `replyToBody` TEXT NOT NULL, `forwardFromJid` TEXT NOT NULL, `forwardFromName` TEXT NOT NULL, `commentCount` INTEGER NOT NULL, `views` INTEGER NOT NULL, PRIMARY KEY(`accountJid`, `dialogId`, `originId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `dialog_meta` (`accountJid` TEXT NOT NULL, `dialogId` TEXT NOT NULL, `title` TEXT NOT NULL, `kind` TEXT NOT NULL, `peer` TEXT NOT NULL, `last` TEXT NOT NULL, `lastAt` TEXT NOT NULL, `lastFrom` TEXT NOT NULL, `unread` INTEGER NOT NULL, `readAt` TEXT NOT NULL, `muted` INTEGER NOT NULL, `system` INTEGER NOT NULL, `locked` INTEGER NOT NULL, `isPublic` INTEGER NOT NULL, `avatar` TEXT NOT NULL, `clearedAt` TEXT NOT NULL, `autoDeleteHours` INTEGER NOT NULL, `planKey` TEXT NOT NULL, `stranger` INTEGER NOT NULL, PRIMARY KEY(`accountJid`, `dialogId`))");
        // room_master_table records the schema hash, which RoomOpenHelper reads on open. The value
        // written here must equal the identity hash passed to the delegate below.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f15d142ee2120295632c4583c250ce95')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only the two data tables are dropped here; room_master_table is left.
        db.execSQL("DROP TABLE IF EXISTS `messages`");
        db.execSQL("DROP TABLE IF EXISTS `dialog_meta`");
        // mCallbacks is null when no callback was added to the builder, so each loop here is
        // guarded.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Only notifies callbacks; the tables already exist by then, from createAllTables.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the invalidation tracker is set up, and the tracker needs it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes FTS sync triggers before a migration; this schema creates no FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Sized for the 40 columns of messages.
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(40);
        // The arguments give name, SQL type, not-null, position in the primary key (1 to 3 here, 0
        // for non-key columns) and no default value. Changing the key order breaks equality with
        // the live table.
        _columnsMessages.put("accountJid", new TableInfo.Column("accountJid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("dialogId", new TableInfo.Column("dialogId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("originId", new TableInfo.Column("originId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("fromId", new TableInfo.Column("fromId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("fromName", new TableInfo.Column("fromName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("mine", new TableInfo.Column("mine", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("receipt", new TableInfo.Column("receipt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("noticeKind", new TableInfo.Column("noticeKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("mediaKind", new TableInfo.Column("mediaKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("fileId", new TableInfo.Column("fileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("mime", new TableInfo.Column("mime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("thumbObjectId", new TableInfo.Column("thumbObjectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("waveform", new TableInfo.Column("waveform", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("caption", new TableInfo.Column("caption", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("artist", new TableInfo.Column("artist", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("groupIndex", new TableInfo.Column("groupIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("groupCount", new TableInfo.Column("groupCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("linkKind", new TableInfo.Column("linkKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("linkUrl", new TableInfo.Column("linkUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("linkMeta", new TableInfo.Column("linkMeta", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("edited", new TableInfo.Column("edited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("sendFailed", new TableInfo.Column("sendFailed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("replyToId", new TableInfo.Column("replyToId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("replyToJid", new TableInfo.Column("replyToJid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("replyToName", new TableInfo.Column("replyToName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("replyToBody", new TableInfo.Column("replyToBody", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("forwardFromJid", new TableInfo.Column("forwardFromJid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("forwardFromName", new TableInfo.Column("forwardFromName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("commentCount", new TableInfo.Column("commentCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("views", new TableInfo.Column("views", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indices are expected. An index added to the live table outside this
        // schema would make the comparison below fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        // Reads the live table's definition from the open database, to compare with the expected
        // one.
        final TableInfo _existingMessages = TableInfo.read(db, "messages");
        // Any difference in columns, types, nullability, key order, foreign keys or indices fails
        // the check. The message holds both definitions, and RoomOpenHelper fails the open with
        // it.
        if (!_infoMessages.equals(_existingMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "messages(im.qilin.app.data.local.MessageEntity).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        // Sized for the 19 columns of dialog_meta.
        final HashMap<String, TableInfo.Column> _columnsDialogMeta = new HashMap<String, TableInfo.Column>(19);
        // dialog_meta is keyed on accountJid, then dialogId; every other column has key position
        // 0.
        _columnsDialogMeta.put("accountJid", new TableInfo.Column("accountJid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("dialogId", new TableInfo.Column("dialogId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("peer", new TableInfo.Column("peer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("last", new TableInfo.Column("last", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("lastAt", new TableInfo.Column("lastAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("lastFrom", new TableInfo.Column("lastFrom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("unread", new TableInfo.Column("unread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("readAt", new TableInfo.Column("readAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("muted", new TableInfo.Column("muted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("system", new TableInfo.Column("system", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("locked", new TableInfo.Column("locked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("isPublic", new TableInfo.Column("isPublic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("avatar", new TableInfo.Column("avatar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("clearedAt", new TableInfo.Column("clearedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("autoDeleteHours", new TableInfo.Column("autoDeleteHours", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("planKey", new TableInfo.Column("planKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDialogMeta.put("stranger", new TableInfo.Column("stranger", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDialogMeta = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDialogMeta = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDialogMeta = new TableInfo("dialog_meta", _columnsDialogMeta, _foreignKeysDialogMeta, _indicesDialogMeta);
        // Same check as for messages: the live dialog_meta must match the expected definition
        // exactly.
        final TableInfo _existingDialogMeta = TableInfo.read(db, "dialog_meta");
        if (!_infoDialogMeta.equals(_existingDialogMeta)) {
          return new RoomOpenHelper.ValidationResult(false, "dialog_meta(im.qilin.app.data.local.DialogMetaEntity).\n"
                  + " Expected:\n" + _infoDialogMeta + "\n"
                  + " Found:\n" + _existingDialogMeta);
        }
        // Reached only when both tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f15d142ee2120295632c4583c250ce95", "f15d142ee2120295632c4583c250ce95");
    // The file name comes from the builder's configuration; a null name gives an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the configuration, so the builder decides which SQLite implementation
    // backs the helper.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so only the two named tables are watched.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages","dialog_meta");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `dialog_meta`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction commits or rolls back even when a delete threw. The checkpoint and VACUUM
      // then run after the rows are gone.
      super.endTransaction();
      // The query is closed at once; it runs only to flush the write-ahead log into the main file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. When clearAllTables is called inside an outer
      // transaction, the space is not reclaimed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO implementation lists the type converters it needs; Room checks them against those
    // registered on the builder.
    _typeConvertersMap.put(MessageDao.class, MessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DialogMetaDao.class, DialogMetaDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty: this database declares no auto-migration specs.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations, so moving an older database to version 10 depends on what the builder
    // supplies.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public MessageDao messageDao() {
    // Fast path without the lock. The second null check inside synchronized means two racing
    // threads still get a single MessageDao_Impl.
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public DialogMetaDao dialogMetaDao() {
    // Same double-checked lazy creation as messageDao, for DialogMetaDao_Impl.
    if (_dialogMetaDao != null) {
      return _dialogMetaDao;
    } else {
      synchronized(this) {
        if(_dialogMetaDao == null) {
          _dialogMetaDao = new DialogMetaDao_Impl(this);
        }
        return _dialogMetaDao;
      }
    }
  }
}
