/*
 * Robolectric Compose tests that start the app from a reset state. One test waits for the seeded
 * node titles and writes a screenshot of the first screen. The other seeds two soft-deleted photos
 * before launch and checks what startup keeps. resetAppState runs both before and after each test,
 * so no test sees or leaves data from another.
 */
package com.privevia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.privevia.app.data.AppDatabase
import com.privevia.app.data.FieldLogRepository
import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.util.SafeStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start command: the launcher's start, the first screen, its screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun reset() = resetAppState()

    @After fun close() = resetAppState()

    @Test fun startsWithTheSeededNodes() {
        launchApp().use { scenario ->
            listOf("现场总览", "设备", "施工", "问题整改").forEach { rule.waitForText(it) }
            rule.waitForIdle()
            // The screenshot is written under target/screenshots, and its absolute path is printed
            // so it can be found after the run.
            scenario.onActivity { println("Screenshot of the first screen: " + screenshot(it, "target/screenshots/start.png").absolutePath) }
        }
    }

    @Test fun purgesRecycleBinPhotosOlderThanThirtyDays() {
        val dao = AppDatabase.get(appContext).dao()
        runBlocking {
            // The photos are inserted before launchApp, so startup finds them already in the
            // recycle bin.
            val node = FieldLogRepository(dao).loadState().nodes.first()
            // Ages of 31 and 29 days sit on either side of a thirty-day limit.
            listOf("old.jpg" to 31L, "recent.jpg" to 29L).forEach { (name, days) ->
                SafeStorage.createFile(appContext, "photos/n", name, "image/jpeg")
                val id = FieldLogRepository(dao).insertPhoto(PhotoRecordEntity(nodeId = node.id, filePath = "photos/n/$name",
                    fileName = name, capturedAt = 0, latitude = null, longitude = null, locationText = "", remark = ""))
                // The deletion time is now minus days × 86,400,000 ms; for 31 days that is
                // 2,678,400,000 ms ago.
                dao.softDeletePhoto(id, System.currentTimeMillis() - days * 86_400_000L)
            }
        }
        launchApp().use {
            // Waiting for the count of 1 shows that only one soft-deleted photo is left once
            // startup has finished.
            rule.waitForText("回收站 (1)")
            assertEquals(listOf("recent.jpg"), runBlocking { dao.getDeletedPhotos() }.map { it.fileName })
            // The old photo's file was created above, so a null Uri shows that its file was
            // removed along with the record.
            assertNull(SafeStorage.resolveUri(appContext, "photos/n/old.jpg"))
        }
    }
}
