// Example: does the host app's part under Robolectric and saves one served video into the gallery
// stand-in.  mvn -q test -Dtest=SaveVideoExample -Durl=http://127.0.0.1:8000/a.mp4 -Dname="My clip: 1"
package com.dramevo

import android.provider.MediaStore
import com.dramevo.network.VideoSaver
import com.dramevo.stubs.GalleryProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SaveVideoExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Registers GalleryProvider under the MediaStore authority, so the saver's inserts and the
        // query below both go to its rows.
        Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)

        // A missing url property fails here with a NullPointerException; a missing name falls back
        // to "video".
        val result = VideoSaver.downloadAndSave(app, System.getProperty("url")!!, System.getProperty("name") ?: "video")
        println(result)
        // Only a result that starts with "OK" has a saved name to look up.
        if (!result.startsWith("OK")) return

        // Cuts out the text between "saved as " and " (": "OK: saved as My_clip__1.mp4 (300000
        // bytes), gallery verified" gives My_clip__1.mp4.
        val saved = result.substringAfter("saved as ").substringBefore(" (")
        app.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE),
            "${MediaStore.Video.Media.DISPLAY_NAME} = ?", arrayOf(saved), null
        )?.use { c ->
            while (c.moveToNext()) println("gallery: $saved id=${c.getLong(0)} size=${c.getLong(1)} bytes")
        }
    }
}
