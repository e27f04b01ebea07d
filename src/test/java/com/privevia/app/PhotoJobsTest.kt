/*
 * Covers the jobs done on stored photos from the main screen: remarks and the recycle bin,
 * multi-select sharing and deleting, zip sharing, exports, compression, the date tab, preview
 * paging and the image editor. seedPhoto puts a real JPEG and its record into the first node
 * before launch, so the list shows it from the start. When the app shares, it starts a chooser;
 * sent polls for that Intent and unwraps the send Intent inside it for the assertions. Every test
 * resets the database singleton and FileProvider cache before and after itself.
 */
package com.privevia.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import com.privevia.app.data.AppDatabase
import com.privevia.app.data.FieldLogRepository
import com.privevia.app.data.LogRecordEntity
import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.util.MediaService
import com.privevia.app.util.SafeStorage
import java.util.Calendar
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
class PhotoJobsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun reset() = resetAppState()

    @After fun close() = resetAppState()

    private val dao get() = AppDatabase.get(appContext).dao()

    /** Stores a photo the way the app does: its file in SafeStorage, its record by the repository. */
    private fun seedPhoto(name: String, remark: String = "", capturedAt: Long = System.currentTimeMillis()) = runBlocking {
        // loadState seeds the defaults on an empty database, so the first node here is 现场总览.
        val node = FieldLogRepository(dao).loadState().nodes.first()
        val uri = SafeStorage.createFile(appContext, "photos/${node.name}", name, "image/jpeg")
        SafeStorage.openOutputStream(appContext, uri)!!.use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // filePath repeats the folder and name given to createFile, so SafeStorage.resolveUri
        // finds the file the record points at.
        FieldLogRepository(dao).insertPhoto(PhotoRecordEntity(nodeId = node.id, filePath = "photos/${node.name}/$name", fileName = name,
            capturedAt = capturedAt, latitude = null, longitude = null, locationText = "", remark = remark))
    }

    private fun sent(scenario: androidx.test.core.app.ActivityScenario<MainActivity>): Intent {
        var chooser: Intent? = null
        // Runs up to 200 rounds of idling, reading the next started activity and sleeping 20 ms,
        // which is about 4 seconds plus idle time; once one is found, the remaining rounds do
        // nothing. If none comes, chooser!! throws and the test fails.
        repeat(200) {
            if (chooser == null) {
                rule.waitForIdle()
                scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
                Thread.sleep(20)
            }
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser's EXTRA_INTENT holds the Intent the app built.
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun remarkRecycleBinRestoreAndDeleteForGood() {
        seedPhoto("p1.jpg")
        launchApp().use {
            rule.clickText("备注")
            rule.field("备注").performTextInput("墙面裂缝")
            rule.clickText("保存")
            rule.waitForText("墙面裂缝")

            rule.clickText("删除")
            // Deleting moves the photo to the recycle bin, whose button then counts 1.
            rule.clickText("回收站 (1)")
            rule.clickText("恢复")
            rule.waitForText("回收站是空的")
            rule.clickText("关闭")
            // After restoring, the bin is empty and the photo is back in the list.
            rule.waitForText("p1.jpg")

            rule.clickText("删除")
            rule.clickText("回收站 (1)")
            rule.clickText("彻底删除")
            rule.waitForText("回收站是空的")
            assertTrue(runBlocking { dao.getDeletedPhotos() + dao.getPhotos() }.isEmpty())
            // Deleting for good removes both the row and the file.
            assertNull(SafeStorage.resolveUri(appContext, "photos/现场总览/p1.jpg"))
        }
    }

    @Test fun multiSelectSharesAndDeletesBoth() {
        seedPhoto("p2.jpg")
        runBlocking {
            // Gives the photo's node a log, so two items can be selected.
            FieldLogRepository(dao).saveNodeLog(LogRecordEntity(nodeId = dao.getPhotos().single().nodeId, eventTime = System.currentTimeMillis(),
                latitude = null, longitude = null, locationText = "", event = "巡检", people = "", notes = "", deviceName = "", model = "",
                technicalParameters = "", capacity = "", motorVoltage = "", ratedPower = "", ratedCurrent = "", motorSpeed = "",
                pressure = "", ratio = "", source = "Node"))
        }
        launchApp().use { scenario ->
            rule.waitForText("Event: 巡检")
            // A long press on the log starts selection, and tapping the photo adds it, making 2
            // selected.
            rule.onAllNodesWithText("Event: 巡检").onFirst().performTouchInput { longClick() }
            rule.clickText("p2.jpg")
            rule.waitForText("已选 2 项")
            rule.clickText("分享所选")
            val send = sent(scenario)
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
            // The log goes out as text in EXTRA_TEXT and only the photo goes as a stream, so there
            // is one URI for one log and one photo.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Event: 巡检"))
            assertEquals(1, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)

            rule.clickText("删除所选")
            rule.clickText("确定")
            gone("Event: 巡检")
            assertTrue(runBlocking { dao.getLogs() + dao.getPhotos() }.isEmpty())
            // Deleting the selection removes the log and sends the photo to the recycle bin,
            // leaving no live rows and one deleted.
            assertEquals(1, runBlocking { dao.getDeletedPhotos() }.size)
        }
    }

    @Test fun shareAsZipHoldsThePhotoAndRemark() {
        seedPhoto("p3.jpg", remark = "备注内容")
        launchApp().use { scenario ->
            rule.clickText("打包分享")
            rule.waitForIdle()
            val uri = sent(scenario).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content", uri.scheme)
            // generateSequence stops at the null nextEntry at the end; readBytes reads the current
            // entry to its end.
            val entries = ZipInputStream(appContext.contentResolver.openInputStream(uri)!!).use { zip ->
                generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
            }
            // The zip holds the photo under its file name and the remark as remark.txt.
            assertEquals(setOf("p3.jpg", "remark.txt"), entries.keys)
            assertEquals("备注内容", String(entries.getValue("remark.txt")))
        }
    }

    @Test fun exportOpenAndDelete() {
        launchApp().use { scenario ->
            rule.clickText("导出 ZIP")
            rule.waitForText("导出完成")
            rule.clickText("关闭")
            rule.clickText("导出记录")
            val path = runBlocking { dao.getExports() }.single().exportPath
            rule.waitForText(path)
            rule.clickText("打开")
            scenario.onActivity {
                val view = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, view.action)
                assertEquals("application/zip", view.type)
            }
            rule.clickText("删除导出")
            rule.clickText("确定")
            rule.waitForText("暂无导出记录")
            // Deleting the export removes its file as well as the list entry.
            assertNull(SafeStorage.resolveUri(appContext, path))
        }
    }

    @Test fun compressWritesCopiesAndRecordsThem() {
        seedPhoto("p4.jpg")
        launchApp().use {
            rule.clickText("节点操作")
            rule.clickText("压缩图片")
            rule.waitForText("已压缩 1 张图片")
            val photo = runBlocking { dao.getPhotos() }.single()
            // The copy keeps the original's node folder and name under compressed/, and its path
            // is recorded on the photo.
            assertEquals("compressed/现场总览/p4.jpg", photo.compressedPath)
            assertNotNull(SafeStorage.resolveUri(appContext, photo.compressedPath!!))
            // Backup mode leaves the original alone when its copy under original/ cannot be made.
            java.io.File(appContext.filesDir, "privevia/original").writeText("")
            fun original() = SafeStorage.openInputStream(appContext, SafeStorage.resolveUri(appContext, photo.filePath))!!.use { it.readBytes() }
            val before = original()
            assertFalse(MediaService().compressImage(appContext, photo.filePath, "backup", 16, 80).success)
            // compressImage reports failure, and the original's bytes are unchanged.
            assertArrayEquals(before, original())
        }
    }

    @Test fun dateTabListsThePhotoUnderItsDay() {
        // Calendar uses the default time zone, so the day and the 10:30 time shown match what was
        // set; seconds and milliseconds stay from now.
        val taken = Calendar.getInstance().apply { set(2025, Calendar.MARCH, 9, 10, 30) }.timeInMillis
        seedPhoto("p5.jpg", capturedAt = taken)
        launchApp().use {
            rule.clickText("日期")
            rule.clickText("2025年")
            rule.clickText("3月")
            rule.clickText("9日")
            rule.waitForText("p5.jpg")
            rule.waitForText("10:30  照片")
        }
    }

    @Test fun previewOpensOnTheTappedPhotoAndPages() {
        seedPhoto("older.jpg", capturedAt = System.currentTimeMillis() - 60_000)
        seedPhoto("newer.jpg")
        launchApp().use {
            rule.clickText("older.jpg")
            // Preview counts in list order, newest first, so the older photo opens as 2 of 2 and
            // 上一张 steps to the newer one.
            rule.waitForText("2 / 2")
            rule.clickText("上一张")
            rule.waitForText("1 / 2")
            rule.clickText("下一张")
            rule.waitForText("2 / 2")
        }
    }

    @Test fun editorSavesANewPhotoAndSharesTheEdit() {
        seedPhoto("p6.jpg")
        launchApp().use { scenario ->
            rule.clickText("编辑图片")
            rule.clickText("分享")
            assertEquals("image/jpeg", sent(scenario).type)
            rule.clickText("保存")
            rule.waitForText("现场总览-.jpg")
            val photos = runBlocking { dao.getPhotos() }
            // Saving adds a second record named after the node, with its own file, and p6.jpg
            // stays.
            assertEquals(setOf("p6.jpg", "现场总览-.jpg"), photos.map { it.fileName }.toSet())
            assertNotNull(SafeStorage.resolveUri(appContext, photos.single { it.fileName != "p6.jpg" }.filePath))
        }
    }
}
