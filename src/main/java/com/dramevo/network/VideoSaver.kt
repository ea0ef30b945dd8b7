/*
 * Downloads a video from a URL into a temporary cache file, copies it into the shared Movies
 * collection, then checks that MediaStore holds a row with the saved name and the downloaded byte
 * count. downloadAndSave is the entry point: it repeats downloadAndSaveOnce while
 * isRetryableDownloadFailure judges the failure text to be temporary. Each outcome is a string
 * starting with "OK" or "FAIL: ", and that same text is what the retry check reads. On Android 10
 * and later the file goes in as a pending MediaStore row; on older versions it is written to the
 * public Movies directory and passed to the media scanner. Every call blocks on network I/O and
 * Thread.sleep.
 */
package com.dramevo.network

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.dramevo.FileLogger
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Скачивает MP4 по URL и сохраняет в галерею телефона (MediaStore/Movies/).
 * После записи ОБЯЗАТЕЛЬНО проверяет, что файл реально видим в галерее
 * (запрос обратно в MediaStore) — иначе возвращает FAIL. Только при успешной
 * проверке возвращает "OK: saved as ...". Дедупликации нет.
 */
object VideoSaver {

    private const val TAG = "VideoSaver"
    /**
     * Values are in milliseconds for HttpURLConnection; when a timeout fires, the exception
     * message usually contains "timed out", which the retry check matches.
     */
    private const val CONNECT_TIMEOUT = 15_000
    private const val READ_TIMEOUT = 30_000
    private const val MAX_DOWNLOAD_ATTEMPTS = 3
    /**
     * No sleep follows the last attempt, so three failed attempts wait at most twice, 10 s in all.
     */
    private const val RETRY_DELAY_MS = 5_000L

    /**
     * It returns the first OK result at once, and any failure that isn't retryable unchanged. It
     * reaches the wrapped message below only when every attempt failed in a retryable way.
     */
    fun downloadAndSave(context: Context, urlStr: String, displayName: String): String {
        var lastResult = "FAIL: unknown download error"
        repeat(MAX_DOWNLOAD_ATTEMPTS) { index ->
            val attempt = index + 1
            Log.i(TAG, "[VIDEO] Download attempt $attempt/$MAX_DOWNLOAD_ATTEMPTS")
            FileLogger.log("[VIDEO] Download attempt $attempt/$MAX_DOWNLOAD_ATTEMPTS")

            lastResult = downloadAndSaveOnce(context, urlStr, displayName)
            if (lastResult.startsWith("OK")) return lastResult
            if (!isRetryableDownloadFailure(lastResult)) return lastResult

            if (attempt < MAX_DOWNLOAD_ATTEMPTS) {
                Log.w(TAG, "[VIDEO] Temporary network failure; retrying in ${RETRY_DELAY_MS}ms: $lastResult")
                FileLogger.log("[VIDEO] Temporary network failure; retry in ${RETRY_DELAY_MS / 1000}s: $lastResult")
                try {
                    Thread.sleep(RETRY_DELAY_MS)
                } catch (_: InterruptedException) {
                    // Setting the interrupt flag again lets callers see the interruption; the last
                    // failure is returned without the "after N attempts" prefix.
                    Thread.currentThread().interrupt()
                    return lastResult
                }
            }
        }

        // For example, "FAIL: HTTP 503 from server" becomes "FAIL: after 3 attempts: HTTP 503 from
        // server".
        val finalResult = "FAIL: after $MAX_DOWNLOAD_ATTEMPTS attempts: ${lastResult.removePrefix("FAIL: ")}"
        Log.e(TAG, "[VIDEO] $finalResult")
        FileLogger.log("[VIDEO] $finalResult")
        return finalResult
    }

    /**
     * It decides only from the message text, lowercased, so it depends on the wording produced by
     * downloadAndSaveOnce and by the exceptions it wraps.
     */
    private fun isRetryableDownloadFailure(result: String): Boolean {
        val lower = result.lowercase()

        // Постоянные HTTP/file statuses оставляем без повторов. 429/5xx считаем временными.
        val retryableHttpStatus = Regex("""http (408|425|429|500|502|503|504)\b""")
        // "FAIL: HTTP 503 from server" lowercases to contain "http 503" and matches; "http 404"
        // does not, and \b stops a code such as "http 5000" from matching.
        if (retryableHttpStatus.containsMatchIn(lower)) return true

        // Most entries match exception messages that the outer catch wraps as "exception: ...";
        // "size mismatch" matches the truncation check below, so a short body also leads to
        // another download.
        return listOf(
            "failed to connect",
            "connect timed out",
            "connection timed out",
            "timeout",
            "timed out",
            "connection reset",
            "connection refused",
            "connection aborted",
            "unexpected end of stream",
            "stream was reset",
            "network is unreachable",
            "no route to host",
            "unable to resolve host",
            "size mismatch"
        ).any { lower.contains(it) }
    }

    /**
     * One full attempt: it downloads, checks the size, inserts into the gallery and verifies.
     * Every failure is returned as "FAIL: " plus a reason, and anything thrown becomes "FAIL:
     * exception: ..." in the outer catch.
     */
    private fun downloadAndSaveOnce(context: Context, urlStr: String, displayName: String): String {
        Log.i(TAG, "[VIDEO] downloadAndSave: url=$urlStr name=$displayName")
        FileLogger.log("[VIDEO] Download started: $displayName")

        // The timestamp gives each attempt its own temp file; the finally block deletes it and
        // disconnects on every exit path, success included.
        val tmp = File(context.cacheDir, "video_dl_${System.currentTimeMillis()}.mp4")
        // conn is nullable and declared outside the try so that finally can disconnect it even
        // when openConnection throws.
        var conn: HttpURLConnection? = null
        try {
            // 1) Скачиваем во временный файл
            conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = READ_TIMEOUT
            conn.requestMethod = "GET"
            conn.instanceFollowRedirects = true
            // Reading responseCode makes the request; connect and DNS errors are thrown here and
            // reach the outer catch.
            val code = conn.responseCode
            // Any status outside 200–299 returns before the body is read, producing the "HTTP nnn"
            // text that the retry regex looks for.
            if (code !in 200..299) {
                val msg = "HTTP $code from server"
                Log.e(TAG, "[VIDEO] $msg")
                FileLogger.log("[VIDEO] FAIL: $msg")
                return "FAIL: $msg"
            }

            // This is -1 when the server sends no Content-Length; then both the percentage and the
            // size check below are skipped.
            val expectedSize = conn.contentLengthLong

            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(256 * 1024)
                    var done = 0L
                    var lastLog = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                        done += n
                        val now = System.currentTimeMillis()
                        // lastLog starts at 0, so the first chunk always logs; after that, logging
                        // happens at most once every 3 s.
                        if (now - lastLog > 3_000) {
                            lastLog = now
                            val mb = done / 1024.0 / 1024.0
                            // Multiplying by 100 before dividing keeps integer precision: 50 MB of
                            // 200 MB gives 25%.
                            val pct = if (expectedSize > 0) " (${100L * done / expectedSize}%)" else ""
                            Log.i(TAG, "[VIDEO] downloaded %.1f MB%s".format(mb, pct))
                            FileLogger.log("[VIDEO] downloaded %.1f MB%s".format(mb, pct))
                        }
                    }
                    out.flush()
                }
            }
            // The finally block disconnects again; both calls swallow exceptions.
            try { conn.disconnect() } catch (_: Exception) {}

            val downloadedSize = tmp.length()
            Log.i(TAG, "[VIDEO] Downloaded ${downloadedSize} bytes (expected ${expectedSize})")
            FileLogger.log("[VIDEO] Downloaded ${downloadedSize} bytes")

            // A cut-off body, for example 1,000,000 of 2,000,000 bytes, becomes a retryable "size
            // mismatch".
            if (expectedSize > 0 && downloadedSize != expectedSize) {
                val msg = "size mismatch: got $downloadedSize, expected $expectedSize"
                Log.e(TAG, "[VIDEO] FAIL: $msg")
                FileLogger.log("[VIDEO] FAIL: $msg")
                return "FAIL: $msg"
            }

            // 2) Вставляем в MediaStore (галерея)
            val resolver: ContentResolver = context.contentResolver

            // "My clip #1" becomes "My_clip__1.mp4"; take(80) limits the stem before ".mp4" is
            // added, so a name is at most 84 characters.
            val safeName = (displayName.ifBlank { "video_${System.currentTimeMillis()}" })
                .replace(Regex("[^a-zA-Z0-9._-]"), "_")
                .take(80) + ".mp4"

            val collection: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            // The name the gallery holds the new video under; a taken name gets " (1)" etc.
            var savedName = safeName

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ — используем Scoped Storage
                val values = android.content.ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, safeName)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                    // IS_PENDING = 1 keeps the row hidden from other apps until it is cleared
                    // after the copy.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
                val itemUri = resolver.insert(collection, values)
                if (itemUri == null) {
                    val msg = "MediaStore.insert returned null"
                    Log.e(TAG, "[VIDEO] FAIL: $msg")
                    FileLogger.log("[VIDEO] FAIL: $msg")
                    return "FAIL: $msg"
                }
                Log.i(TAG, "[VIDEO] MediaStore row created: $itemUri")

                try {
                    // A null stream is turned into an exception so that the same catch deletes the
                    // empty row.
                    resolver.openOutputStream(itemUri)?.use { out ->
                        tmp.inputStream().use { input -> input.copyTo(out, 256 * 1024) }
                    } ?: throw IllegalStateException("openOutputStream returned null")
                } catch (t: Throwable) {
                    // Removing the pending row keeps a half-written entry out of the gallery; if
                    // the delete fails, that error is ignored.
                    try { resolver.delete(itemUri, null, null) } catch (_: Exception) {}
                    val msg = "copy to MediaStore failed: ${t.message}"
                    Log.e(TAG, "[VIDEO] FAIL: $msg", t)
                    FileLogger.log("[VIDEO] FAIL: $msg")
                    return "FAIL: $msg"
                }

                val done = android.content.ContentValues().apply {
                    put(MediaStore.Video.Media.IS_PENDING, 0)
                }
                // Clearing IS_PENDING publishes the item. The provider may have changed the name
                // to avoid a clash, so the stored DISPLAY_NAME is read back for the verification
                // query.
                resolver.update(itemUri, done, null, null)
                resolver.query(itemUri, arrayOf(MediaStore.Video.Media.DISPLAY_NAME), null, null, null)?.use { c ->
                    if (c.moveToFirst()) savedName = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME))
                }
            } else {
                // Android 9 и ниже — legacy путь через Environment.getExternalStoragePublicDirectory
                val hasPerm = context.checkSelfPermission(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
                // Only a permission already granted is checked; none is requested here.
                if (!hasPerm) {
                    val msg = "no WRITE_EXTERNAL_STORAGE permission (Android <10)"
                    Log.e(TAG, "[VIDEO] FAIL: $msg")
                    FileLogger.log("[VIDEO] FAIL: $msg")
                    return "FAIL: $msg"
                }
                val moviesDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES
                )
                if (!moviesDir.exists()) moviesDir.mkdirs()
                var outFile = File(moviesDir, safeName)
                var copy = 1
                // If "clip.mp4" and "clip (1).mp4" already exist, the loop stops at "clip
                // (2).mp4".
                while (outFile.exists()) outFile = File(moviesDir, "${safeName.removeSuffix(".mp4")} (${copy++}).mp4")
                savedName = outFile.name
                tmp.inputStream().use { input ->
                    outFile.outputStream().use { out ->
                        input.copyTo(out, 256 * 1024)
                    }
                }
                // Сообщаем media scanner о новом файле
                MediaScannerConnection.scanFile(
                    context, arrayOf(outFile.absolutePath), arrayOf("video/mp4"), null
                )
                // scanFile runs asynchronously, so the MediaStore row may not exist yet when
                // verification starts.
                Log.i(TAG, "[VIDEO] Legacy path: written to ${outFile.absolutePath}, media scan triggered")
            }

            // 3) Проверяем, что файл реально виден в галерее (query обратно)
            var verified = verifyInGallery(resolver, collection, savedName, downloadedSize)
            // After a miss, the query runs three more times at 1.5 s intervals, about 4.5 s in
            // all, and the last result decides.
            if (!verified) {
                // Повторные попытки с паузой
                repeat(3) {
                    Thread.sleep(1500)
                    verified = verifyInGallery(resolver, collection, savedName, downloadedSize)
                }
            }
            // This text matches no retry pattern, so downloadAndSave returns it without
            // downloading again.
            if (!verified) {
                val msg = "verification failed: video not found in gallery query"
                Log.e(TAG, "[VIDEO] FAIL: $msg")
                FileLogger.log("[VIDEO] FAIL: $msg")
                return "FAIL: $msg"
            }

            // The leading "OK" is what downloadAndSave checks to stop retrying.
            val okMsg = "OK: saved as $savedName (${downloadedSize} bytes), gallery verified"
            Log.i(TAG, "[VIDEO] $okMsg")
            FileLogger.log("[VIDEO] $okMsg")
            return okMsg

        } catch (t: Throwable) {
            // Wrapping the exception message lets the retry check see texts such as "connection
            // reset".
            val msg = "exception: ${t.message}"
            Log.e(TAG, "[VIDEO] FAIL: $msg", t)
            FileLogger.log("[VIDEO] FAIL: $msg")
            return "FAIL: $msg"
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
            // The temporary file is deleted on every exit, including success, because its contents
            // are already copied by then.
            try { tmp.delete() } catch (_: Exception) {}
        }
    }

    /** Возвращает true, если файл с именем name и размером size найден в MediaStore. */
    private fun verifyInGallery(
        resolver: ContentResolver, collection: Uri, name: String, size: Long
    ): Boolean {
        return try {
            // It matches on DISPLAY_NAME across the whole video collection, so a same-named row of
            // equal size in any folder also counts; a null cursor counts as not found.
            val cursor = resolver.query(
                collection,
                arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE),
                "${MediaStore.Video.Media.DISPLAY_NAME} = ?",
                arrayOf(name),
                null
            ) ?: return false

            cursor.use { c ->
                while (c.moveToNext()) {
                    val gotSize = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE))
                    val id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                    Log.i(TAG, "[VIDEO] verify: found id=$id size=$gotSize (want $size)")
                    // Rows with the same name but a different size are skipped, and the scan goes
                    // on through the rest.
                    if (gotSize == size) {
                        val uri = ContentUris.withAppendedId(collection, id)
                        Log.i(TAG, "[VIDEO] verify OK: $uri")
                        return true
                    }
                }
            }
            false
        } catch (t: Throwable) {
            // A query error counts as not found, so the caller's later checks still run.
            Log.e(TAG, "[VIDEO] verify error: ${t.message}", t)
            false
        }
    }
}
