/*
 * Room database at schema version 10 holding message rows and per-dialog metadata, exposed as one
 * process-wide instance through get. Room chains the registered migrations step by step, and any
 * version with no registered step falls through to destructive recreation. For example, a database
 * at version 2 runs 2→3 through 5→6 but has no step from 6, so it is dropped and rebuilt. Only
 * databases already at 8 or 9 reach 10 with their rows kept.
 */
package im.qilin.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * 账号隔离持久化：accountJid 为各查询的作用域键，不同账号互不可见。
 *
 * 已知版本跨越走显式 Migration；未覆盖的跨越由 [fallbackToDestructiveMigration] 删库重建。
 */
@Database(entities = [MessageEntity::class, DialogMetaEntity::class], version = 10, exportSchema = false)
abstract class QilinDatabase : RoomDatabase() {
    /**
     * Room generates the implementations; each call returns a DAO bound to this database.
     */
    abstract fun messageDao(): MessageDao
    abstract fun dialogMetaDao(): DialogMetaDao

    companion object {
        // v2→v3：messages 加编辑/撤回、回复、转发相关列。
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // SQLite's ALTER TABLE ADD COLUMN adds a single column per statement, so each column
            // needs its own statement.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 每列单独一条 execSQL。
                listOf(
                    "ALTER TABLE messages ADD COLUMN `edited` INTEGER NOT NULL DEFAULT 0",
                    "ALTER TABLE messages ADD COLUMN `deleted` INTEGER NOT NULL DEFAULT 0",
                    "ALTER TABLE messages ADD COLUMN `replyToId` TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE messages ADD COLUMN `replyToJid` TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE messages ADD COLUMN `replyToName` TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE messages ADD COLUMN `replyToBody` TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE messages ADD COLUMN `forwardFromJid` TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE messages ADD COLUMN `forwardFromName` TEXT NOT NULL DEFAULT ''",
                ).forEach { db.execSQL(it) }
            }
        }

        // v3→v4：messages 加 sendFailed 列，老行默认 0。
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite requires a non-null default when adding a NOT NULL column to a table that
                // already has rows, and existing rows take that default.
                db.execSQL("ALTER TABLE messages ADD COLUMN `sendFailed` INTEGER NOT NULL DEFAULT 0")
            }
        }

        // v4→v5：dialog_meta 加 clearedAt / autoDeleteHours。
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing dialogs get an empty clearedAt and 0 autoDeleteHours.
                db.execSQL("ALTER TABLE dialog_meta ADD COLUMN `clearedAt` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE dialog_meta ADD COLUMN `autoDeleteHours` INTEGER NOT NULL DEFAULT 0")
            }
        }

        // v5→v6：dialog_meta 加 planKey，老会话默认 ''。
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE dialog_meta ADD COLUMN `planKey` TEXT NOT NULL DEFAULT ''")
            }
        }

        // v8→v9：messages 加 views。
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN `views` INTEGER NOT NULL DEFAULT 0")
            }
        }

        // v9→v10：dialog_meta 加 stranger（陌生人标记），老会话默认 0。
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE dialog_meta ADD COLUMN `stranger` INTEGER NOT NULL DEFAULT 0")
            }
        }

        @Volatile private var instance: QilinDatabase? = null

        /**
         * This is double-checked locking: the fast path returns without locking once an instance
         * exists. The application context is used so the singleton does not hold an Activity.
         */
        fun get(context: Context): QilinDatabase = instance ?: synchronized(this) {
            // This second check runs under the lock, so two threads racing past the first check
            // still build only one database.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                QilinDatabase::class.java,
                "qilin_im.db",
            )
                .addMigrations(MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_8_9, MIGRATION_9_10)
                .fallbackToDestructiveMigration() // 未覆盖的版本跨越：删库重建
                .build().also { instance = it }
        }
    }
}
