package com.privevia.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.privevia.app.data.AppDatabase

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** AppDatabase.get keeps one instance per JVM; each Robolectric test gets a fresh app folder. */
fun resetAppDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
