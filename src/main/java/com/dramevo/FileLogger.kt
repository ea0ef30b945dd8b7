package com.dramevo

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Пишет каждое сообщение строкой с датой и временем в файл рядом с Logcat. Файл лежит в
 * java.io.tmpdir (на Android это cache-папка приложения), так что Context не нужен.
 */
object FileLogger {

    private const val TAG = "FileLogger"

    fun log(message: String) {
        // A log that can't be written must not fail the caller.
        try {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            File(System.getProperty("java.io.tmpdir"), "dramevo.log").appendText("$time $message\n")
        } catch (t: Throwable) {
            Log.w(TAG, "log file not written: ${t.message}")
        }
    }
}
