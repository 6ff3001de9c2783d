package com.zenronex.app.data

import android.content.Context
import android.content.Intent
import com.zenronex.app.crypto.BackupCrypto
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Экспорт и восстановление всей БД. Файл резервной копии шифруется через
 * [BackupCrypto]. Restore закрывает БД, подменяет файл и требует
 * перезапуска приложения.
 */
object BackupManager {

    /** Файл SQLite начинается с этих 16 байт. */
    private val SQLITE_MAGIC = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)

    fun export(context: Context, key: ByteArray, out: OutputStream) {
        // Checkpoint first, because only the main file is copied, without its -wal and -shm
        // companions.
        ZenronexDb.checkpoint(context)
        val plain = ZenronexDb.databaseFile(context).readBytes()
        out.write(BackupCrypto.encrypt(plain, key))
        out.flush()
    }

    /**
     * Кидает [BackupCrypto.BadKeyException], если расшифрованные данные не
     * похожи на БД, до того как тронет текущую БД — расшифровка и валидация
     * идут в памяти, на диск уходит только уже проверенное.
     */
    fun restore(context: Context, key: ByteArray, input: InputStream) {
        val encrypted = input.readBytes()
        val db = BackupCrypto.decrypt(encrypted, key)
        // Check the length first, because copyOfRange throws on an array shorter than the 16-byte
        // header.
        if (db.size < SQLITE_MAGIC.size || !db.copyOfRange(0, SQLITE_MAGIC.size).contentEquals(SQLITE_MAGIC)) {
            // Расшифровалось, а внутри не БД — для пользователя это всё то же «не тот файл».
            throw BackupCrypto.BadKeyException()
        }
        ZenronexDb.closeAndReset()
        val dbFile = ZenronexDb.databaseFile(context)
        // Stale -wal and -shm files from the old database would otherwise be replayed over the
        // restored file.
        File(dbFile.path + "-wal").delete()
        File(dbFile.path + "-shm").delete()
        dbFile.parentFile?.mkdirs()
        dbFile.writeBytes(db)
    }

    /** Запускает приложение заново в новой задаче и завершает текущий процесс. */
    fun restartApp(context: Context) {
        val intent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        Runtime.getRuntime().exit(0)
    }

    fun suggestedFileName(): String {
        // Locale.US keeps the date digits ASCII whatever the device locale.
        val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return "wspr-backup-$stamp.wsprbak"
    }
}
