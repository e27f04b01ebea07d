package com.privevia.app

import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.privevia.app.data.AppDatabase

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * AppDatabase.get and FileProvider keep their state per JVM (the database instance, the roots of
 * each authority), while each Robolectric test gets a fresh app folder.
 */
fun resetAppState() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

/** Starts a stand-in from stubs/ and returns it with the HTTP port it printed ("ready http=N ..."). */
fun startStub(script: String, vararg args: String): Pair<Process, Int> {
    val process = ProcessBuilder("python3", "stubs/$script", *args).redirectErrorStream(true).start()
    val ready = process.inputStream.bufferedReader().readLine() ?: error("$script did not start")
    return process to Regex("http=(\\d+)").find(ready)!!.groupValues[1].toInt()
}
