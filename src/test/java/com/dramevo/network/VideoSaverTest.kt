/*
 * Runs VideoSaver.downloadAndSave against a local HttpServer and a registered GalleryProvider,
 * then checks the returned text, the bytes in the public Movies folder and the log. The server
 * handler counts each request in requests, which the retry test reads and resets. tearDown
 * restores SDK_INT, which one test forces to 28.
 */
package com.dramevo.network

import android.Manifest
import android.app.Application
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.dramevo.stubs.GalleryProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class VideoSaverTest {

    private lateinit var server: HttpServer
    private lateinit var app: Application
    private val requests = AtomicInteger()
    /**
     * The two clips differ in size and in pattern period (251 against 13), so each saved file can
     * be told apart byte for byte.
     */
    private val clipA = ByteArray(300_000) { (it % 251).toByte() }
    private val clipB = ByteArray(70_001) { (it % 13).toByte() }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
        // Port 0 lets the system pick a free port, and url() reads it back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            requests.incrementAndGet()
            val (code, body) = when (ex.requestURI.path) {
                "/a.mp4" -> 200 to clipA
                "/b.mp4" -> 200 to clipB
                "/busy.mp4" -> 503 to ByteArray(0)
                else -> 404 to ByteArray(0)
            }
            // A length of -1 tells HttpServer there is no body, as for the empty 404 and 503
            // answers; any other body is sent with a fixed length.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun tearDown() {
        server.stop(0)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", RuntimeEnvironment.getApiLevel())
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun moviesFile(name: String) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name)

    @Test
    fun savesEachServedFileIntoTheGallery() {
        val log = File(System.getProperty("java.io.tmpdir"), "dramevo.log")

        // The name "My clip: 1" comes back as My_clip__1.mp4: the space and the colon each become
        // an underscore, and .mp4 is added.
        assertEquals(
            "OK: saved as My_clip__1.mp4 (300000 bytes), gallery verified",
            VideoSaver.downloadAndSave(app, url("/a.mp4"), "My clip: 1")
        )
        assertEquals(
            "OK: saved as second.mp4 (70001 bytes), gallery verified",
            VideoSaver.downloadAndSave(app, url("/b.mp4"), "second")
        )
        assertArrayEquals(clipA, moviesFile("My_clip__1.mp4").readBytes())
        assertArrayEquals(clipB, moviesFile("second.mp4").readBytes())
        // The saver's result is also written through FileLogger to dramevo.log in java.io.tmpdir,
        // with a "[VIDEO]" prefix.
        assertTrue(log.readText().contains("[VIDEO] OK: saved as second.mp4 (70001 bytes), gallery verified"))
    }

    @Test
    fun permanentFailureReturnsAtOnceAndTemporaryOneIsTriedThreeTimes() {
        assertEquals("FAIL: HTTP 404 from server", VideoSaver.downloadAndSave(app, url("/missing.mp4"), "x"))
        // A 404 is not retried, so exactly one request reaches the server; getAndSet(0) resets the
        // count for the next call.
        assertEquals(1, requests.getAndSet(0))

        assertEquals(
            "FAIL: after 3 attempts: HTTP 503 from server",
            VideoSaver.downloadAndSave(app, url("/busy.mp4"), "x")
        )
        // A 503 is tried three times, and the message names the attempt count and the last HTTP
        // status.
        assertEquals(3, requests.get())
    }

    @Test
    fun androidNineAndBelowNeedsThePermissionAndWritesToMovies() {
        // Forces the saver onto its path for Android 9 and below, which needs
        // WRITE_EXTERNAL_STORAGE.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)

        assertEquals(
            "FAIL: no WRITE_EXTERNAL_STORAGE permission (Android <10)",
            VideoSaver.downloadAndSave(app, url("/b.mp4"), "old")
        )

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals(
            "OK: saved as old.mp4 (70001 bytes), gallery verified",
            VideoSaver.downloadAndSave(app, url("/b.mp4"), "old")
        )
        // On this path the file lands directly in the public Movies folder, and
        // GalleryProvider.query gives it a row when the gallery is checked.
        assertArrayEquals(clipB, moviesFile("old.mp4").readBytes())

        // A second video under a taken name is kept beside the first, not written over it.
        assertEquals(
            "OK: saved as old (1).mp4 (300000 bytes), gallery verified",
            VideoSaver.downloadAndSave(app, url("/a.mp4"), "old")
        )
        assertArrayEquals(clipB, moviesFile("old.mp4").readBytes())
        assertArrayEquals(clipA, moviesFile("old (1).mp4").readBytes())
    }
}
