/*
 * Helpers shared by the Robolectric tests: the app context, a reset of state kept per JVM, app
 * launch, and Compose lookups that wait up to 10 seconds for a node before acting on it. Tests
 * call resetAppState before and after each case. They reach screens through launchApp together
 * with clickText, field and waitForText.
 */
package com.privevia.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.io.File
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.privevia.app.data.AppDatabase

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * AppDatabase.get and FileProvider keep their state per JVM (the database instance, the roots of
 * each authority), while each Robolectric test gets a fresh app folder.
 */
fun resetAppState() {
    // INSTANCE is static, so it is read with get(null). The open database is closed before the
    // field is cleared, so the next AppDatabase.get builds a new one on the current test's file.
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    // Clearing sCache makes FileProvider compute each authority's roots again from the current app
    // folder.
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

/** Starts a stand-in from stubs/ and returns it with the HTTP port it printed ("ready http=N ..."). */
fun startStub(script: String, vararg args: String): Pair<Process, Int> {
    val process = ProcessBuilder("python3", "stubs/$script", *args).redirectErrorStream(true).start()
    // Error output is merged into stdout, so the first line of either is read; readLine blocks
    // until it arrives and returns null if the process ends first.
    val ready = process.inputStream.bufferedReader().readLine() ?: error("$script did not start")
    // The !! fails if that line carries no http= number.
    return process to Regex("http=(\\d+)").find(ready)!!.groupValues[1].toInt()
}

/** Starts the app the way the launcher does. */
fun launchApp(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the last node showing text: an open dialog's, where the screen behind shows it too. */
fun ComposeTestRule.clickText(text: String) {
    waitForText(text)
    // performScrollTo throws for a node outside a scrollable container; runCatching ignores that,
    // so the click still happens.
    onAllNodesWithText(text).onLast().also { node -> runCatching { node.performScrollTo() } }.performClick()
    waitForIdle()
}

/** The text field labelled (or holding) text. */
fun ComposeTestRule.field(text: String): SemanticsNodeInteraction {
    waitUntil(10_000) { onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    // The wait needs at least one match, but onNode then needs exactly one, so two fields showing
    // the same text fail when acted on.
    return onNode(hasSetTextAction() and hasText(text))
}

/** Draws the activity's window into a PNG (GraphicsMode NATIVE). */
fun screenshot(activity: Activity, path: String): File {
    val root = activity.window.decorView
    // Sized from the laid-out window; a zero width or height makes createBitmap throw.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    return File(path).apply {
        parentFile!!.mkdirs()
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
