/*
 * Keeps one process-wide SQLite helper for the app's tables at schema version 7. A new install
 * gets the full schema in onCreate, while an older file is brought forward in onUpgrade by adding
 * columns and tables; both paths end in createV7Tables, so they must leave the same schema.
 * Callers reach the database through get, which builds the instance lazily under a lock.
 * checkpoint and closeAndReset let a caller flush pending writes and drop the handle, after which
 * get opens the file again.
 */
package com.zenronex.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * Single SQLite database for the app state: the signal protocol store
 * (identities/sessions/prekeys), contacts, groups and the message
 * history, plus a small key/value table.
 */
class ZenronexDb private constructor(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, 7) {

    /**
     * Runs only when no database file exists yet, so any column added here also needs a matching
     * ALTER step in onUpgrade, or upgraded installs will lack it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY, v TEXT NOT NULL)")
        db.execSQL("CREATE TABLE identities (address TEXT PRIMARY KEY, identity_key BLOB NOT NULL)")
        db.execSQL("CREATE TABLE sessions (address TEXT PRIMARY KEY, record BLOB NOT NULL)")
        db.execSQL("CREATE TABLE prekeys (id INTEGER PRIMARY KEY, record BLOB NOT NULL)")
        db.execSQL("CREATE TABLE signed_prekeys (id INTEGER PRIMARY KEY, record BLOB NOT NULL)")
        db.execSQL("CREATE TABLE kyber_prekeys (id INTEGER PRIMARY KEY, record BLOB NOT NULL, used INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE contacts (user_id TEXT PRIMARY KEY, name TEXT NOT NULL, added_at INTEGER NOT NULL, avatar TEXT, avatar_shared INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE groups (gid TEXT PRIMARY KEY, name TEXT NOT NULL, created_at INTEGER NOT NULL, iam_admin INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE group_members (gid TEXT NOT NULL, user_id TEXT NOT NULL, is_admin INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (gid, user_id))")
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, so ids in this table
        // only grow.
        db.execSQL("CREATE TABLE chat_messages (id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id TEXT NOT NULL, sender_id TEXT NOT NULL, mine INTEGER NOT NULL, body TEXT NOT NULL, sent_at INTEGER NOT NULL, attachment TEXT, local_path TEXT, mid TEXT, status INTEGER NOT NULL DEFAULT 0, reply_mid TEXT, reply_sender TEXT, reply_preview TEXT, deleted INTEGER NOT NULL DEFAULT 0, event TEXT)")
        // The composite index serves queries that filter by one chat_id and order or range over
        // id.
        db.execSQL("CREATE INDEX chat_messages_chat ON chat_messages (chat_id, id)")
        db.execSQL("CREATE INDEX chat_messages_mid ON chat_messages (mid)")
        db.execSQL("CREATE TABLE chat_reads (chat_id TEXT PRIMARY KEY, last_read_id INTEGER NOT NULL)")
        // Shared with the version-7 upgrade step, so fresh and upgraded databases get the same
        // three tables.
        createV7Tables(db)
    }

    private fun createV7Tables(db: SQLiteDatabase) {
        // Tables introduced with schema version 7; safe to run repeatedly.
        db.execSQL("CREATE TABLE IF NOT EXISTS reactions (chat_id TEXT NOT NULL, mid TEXT NOT NULL, user_id TEXT NOT NULL, emoji TEXT NOT NULL, PRIMARY KEY (chat_id, mid, user_id))")
        // The (mid, user_id) key holds one status per recipient per message; a second plain insert
        // for the same pair is a constraint error.
        db.execSQL("CREATE TABLE IF NOT EXISTS message_receipts (mid TEXT NOT NULL, user_id TEXT NOT NULL, status INTEGER NOT NULL, PRIMARY KEY (mid, user_id))")
        db.execSQL("CREATE TABLE IF NOT EXISTS chat_settings (chat_id TEXT PRIMARY KEY, muted_until INTEGER NOT NULL DEFAULT 0)")
    }

    /**
     * Each block tests only oldVersion, so the blocks run in order from the stored version. For
     * example, a database at version 4 runs the blocks for 5, 6 and 7. ALTER ADD COLUMN is not
     * repeatable, so each block must run at most once per file.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Additive migrations only — never drop user data.
        if (oldVersion < 2) db.execSQL("CREATE TABLE IF NOT EXISTS chat_reads (chat_id TEXT PRIMARY KEY, last_read_id INTEGER NOT NULL)")
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE chat_messages ADD COLUMN attachment TEXT")
            db.execSQL("ALTER TABLE chat_messages ADD COLUMN local_path TEXT")
        }
        if (oldVersion < 4) {
            // SQLite needs a non-null default to add a NOT NULL column; existing rows get 0.
            db.execSQL("ALTER TABLE groups ADD COLUMN iam_admin INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE group_members ADD COLUMN is_admin INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE chat_messages ADD COLUMN mid TEXT")
            db.execSQL("ALTER TABLE chat_messages ADD COLUMN status INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE contacts ADD COLUMN avatar TEXT")
            db.execSQL("ALTER TABLE contacts ADD COLUMN avatar_shared INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE chat_messages ADD COLUMN reply_mid TEXT")
            db.execSQL("ALTER TABLE chat_messages ADD COLUMN reply_sender TEXT")
            db.execSQL("ALTER TABLE chat_messages ADD COLUMN reply_preview TEXT")
            db.execSQL("ALTER TABLE chat_messages ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE chat_messages ADD COLUMN event TEXT")
            // The mid column arrived in step 5 without an index, so the index is added here; IF
            // NOT EXISTS covers a database that already has it.
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_messages_mid ON chat_messages (mid)")
            createV7Tables(db)
        }
    }

    // ── App state key/value store

    fun kvGet(key: String): String? =
        readableDatabase.rawQuery("SELECT v FROM kv WHERE k=?", arrayOf(key)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    /**
     * INSERT OR REPLACE overwrites the value of an existing key instead of failing on the primary
     * key.
     */
    fun kvPut(key: String, value: String) {
        writableDatabase.execSQL("INSERT OR REPLACE INTO kv (k, v) VALUES (?, ?)", arrayOf(key, value))
    }

    companion object {
        const val DB_NAME = "zenronex.db"

        /**
         * Volatile makes a write done inside the lock visible to the unlocked first read in get.
         */
        @Volatile private var instance: ZenronexDb? = null

        /**
         * Double-checked locking. The unlocked read is the fast path, and the second check inside
         * the lock stops two threads from both building a helper. The application context keeps
         * the singleton from holding an Activity.
         */
        fun get(context: Context): ZenronexDb =
            instance ?: synchronized(this) {
                instance ?: ZenronexDb(context.applicationContext).also { instance = it }
            }

        /**
         * Only resolves the path and does not open or create the database.
         */
        fun databaseFile(context: Context): File = context.getDatabasePath(DB_NAME)

        /** Flush the WAL into the main db file. */
        fun checkpoint(context: Context) {
            get(context).writableDatabase.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use {
                it.moveToFirst()
            }
        }

        /** Close the handle and forget the instance. The next
         *  [get] reopens from disk. */
        @Synchronized
        fun closeAndReset() {
            // On the companion, @Synchronized uses the same monitor as synchronized(this) in get,
            // so a reset cannot interleave with creating the instance.
            instance?.close()
            instance = null
        }
    }
}
