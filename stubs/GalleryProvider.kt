// Stand-in for the device's media provider (authority "media"), which Robolectric lacks. The
// example and the tests register it with Robolectric.setupContentProvider; it keeps the rows that
// VideoSaver inserts and reads the real files in the public folders, so the gallery check is real.
package com.dramevo.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class GalleryProvider : ContentProvider() {

    private class Row(val name: String, val folder: String, var pending: Boolean)

    private val rows = mutableMapOf<Long, Row>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    private fun fileOf(row: Row) = File(Environment.getExternalStoragePublicDirectory(row.folder), row.name)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        val given = values!!.getAsString(MediaStore.Video.Media.DISPLAY_NAME)
        val folder = values.getAsString(MediaStore.Video.Media.RELATIVE_PATH)
        // Like the device's provider, a name that is taken in the folder gets " (1)", " (2)", ...
        var name = given
        var copy = 1
        while (rows.values.any { it.name == name && it.folder == folder })
            name = "${given.substringBeforeLast('.')} (${copy++}).${given.substringAfterLast('.')}"
        rows[id] = Row(name, folder, values.getAsInteger(MediaStore.Video.Media.IS_PENDING) == 1)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(rows.getValue(ContentUris.parseId(uri)))
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        row.pending = values!!.getAsInteger(MediaStore.Video.Media.IS_PENDING) == 1
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        fileOf(row).delete()
        return 1
    }

    /**
     * Answers "display_name = ?" with _ID, SIZE and DISPLAY_NAME for a file of that name in the
     * public Movies folder, or the same columns for the row that an item's URI names.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val cursor = MatrixCursor(
            arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DISPLAY_NAME)
        )
        uri.lastPathSegment?.toLongOrNull()?.let { itemId ->
            rows[itemId]?.let { cursor.addRow(arrayOf<Any>(itemId, fileOf(it).length(), it.name)) }
            return cursor
        }
        val name = selectionArgs!![0]
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name)
        if (!file.isFile) return cursor
        // A file that no row names was written directly and scanned (Android 9 and below): it gets
        // its row now, as the scanner would have given it.
        val id = rows.entries.firstOrNull { fileOf(it.value) == file }?.key
            ?: nextId++.also { rows[it] = Row(name, Environment.DIRECTORY_MOVIES, false) }
        if (rows.getValue(id).pending) return cursor
        cursor.addRow(arrayOf<Any>(id, file.length(), name))
        return cursor
    }
}
