/*
 * Checks how media enters the app. A test clicks the capture, record or import button, then plays
 * the receiving app: it takes the result request Robolectric recorded, writes bytes to the URI
 * that request names, and delivers a result. It then reads the stored PhotoRecordEntity rows and
 * resolves their files through SafeStorage. GraphicsMode NATIVE lets Bitmap compression produce
 * real JPEG bytes for jpeg(). The last test builds CameraActivity on its own to check its labels
 * and its permission request, and to check that it closes without an output URI.
 */
package com.privevia.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import com.privevia.app.data.AppDatabase
import com.privevia.app.util.SafeStorage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
class MediaInTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun reset() = resetAppState()

    @After fun close() = resetAppState()

    private val dao get() = AppDatabase.get(appContext).dao()

    /**
     * A fresh 40×30 image compressed as JPEG at quality 90 on each call, so a written photo is a
     * decodable image.
     */
    private fun jpeg(): ByteArray = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Plays the other app's part: takes the activity's last request, answers it. */
    private fun answer(activity: Activity, resultCode: Int, data: Intent? = null, write: ((Intent) -> Unit)? = null): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult
        // write runs before receiveResult, so the file is already in place when the activity
        // handles the result.
        write?.invoke(request.intent)
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        return request.intent
    }

    @Test fun captureStoresAPhotoAndBacksUpTheDatabase() {
        launchApp().use { scenario ->
            rule.clickText("拍照")
            scenario.onActivity { activity ->
                val intent = answer(activity, Activity.RESULT_OK) { request ->
                    val uri = Uri.parse(request.getStringExtra(CameraActivity.EXTRA_OUTPUT_URI))
                    // Mode wt truncates and writes; the !! fails the test if the URI cannot be
                    // opened.
                    activity.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(jpeg()) }
                }
                // Photos go to the app's own CameraActivity rather than to a system camera.
                assertEquals(CameraActivity::class.java.name, intent.component!!.className)
            }
            rule.waitForText("照片备注")
            val photo = runBlocking { dao.getPhotos() }.single()
            assertEquals("PHOTO", photo.mediaType)
            // Stored files sit under a folder named after the current node, here the first seeded
            // node.
            assertTrue(photo.filePath, photo.filePath.startsWith("photos/现场总览/"))
            assertNotNull(SafeStorage.resolveUri(appContext, photo.filePath))
            // A capture also leaves a copy of the database under backup/.
            assertNotNull(SafeStorage.resolveUri(appContext, "backup/field-photo-log.db"))
        }
    }

    @Test fun cancelledCaptureStoresNothing() {
        launchApp().use { scenario ->
            rule.clickText("拍照")
            scenario.onActivity { answer(it, Activity.RESULT_CANCELED) }
            rule.waitForIdle()
            // A cancelled result carries no data, so no record may appear.
            assertTrue(runBlocking { dao.getPhotos() }.isEmpty())
        }
    }

    @Test fun recordedVideoIsStoredUnderVideos() {
        launchApp().use { scenario ->
            rule.clickText("录像")
            scenario.onActivity { activity ->
                answer(activity, Activity.RESULT_OK) { request ->
                    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.action)
                    val uri = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                    // Any 64 bytes do, since the test checks only where the file is stored and how
                    // it is typed.
                    activity.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(ByteArray(64) { 1 }) }
                }
            }
            rule.waitForText("照片备注")
            val video = runBlocking { dao.getPhotos() }.single()
            assertEquals("VIDEO", video.mediaType)
            assertTrue(video.filePath, video.filePath.startsWith("videos/现场总览/"))
        }
    }

    @Test fun importsPickedImagesAndVideo() {
        val shared = File(appContext.cacheDir, "shared_photos").apply { mkdirs() }
        // getUriForFile maps each file in cache/shared_photos to a content URI under the app's
        // fileprovider authority, as a picker would return it.
        val picked = listOf("a.jpg" to jpeg(), "b.jpg" to jpeg(), "c.mp4" to ByteArray(32) { 2 }).map { (name, bytes) ->
            File(shared, name).apply { writeBytes(bytes) }
                .let { FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", it) }
        }
        launchApp().use { scenario ->
            rule.clickText("导入")
            scenario.onActivity { activity ->
                val data = Intent().apply {
                    // A multiple pick comes back as ClipData: the first URI creates it with an
                    // empty label, and the rest are added as items.
                    clipData = ClipData.newRawUri("", picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
                }
                answer(activity, Activity.RESULT_OK, data)
            }
            rule.waitForText("视频")
            val records = runBlocking { dao.getPhotos() }
            records.forEach { rule.waitForText(it.fileName) }
            // Sorted, so the order of import does not matter.
            assertEquals(listOf("PHOTO", "PHOTO", "VIDEO"), records.map { it.mediaType }.sorted())
            // The video is copied whole: all 32 bytes read back from its stored path.
            assertEquals(32, SafeStorage.openInputStream(appContext, SafeStorage.resolveUri(appContext, records.single { it.mediaType == "VIDEO" }.filePath))!!.use { it.readBytes() }.size)
        }
    }

    @Test fun cameraScreenFollowsTheLanguage() {
        // commit writes the language before the activity is built, so the activity reads en on
        // creation.
        appContext.getSharedPreferences("photo_log_prefs", 0).edit().putString("app_language", "en").commit()
        // Nothing is written to this URI; the extra only has to be present.
        val intent = Intent(appContext, CameraActivity::class.java).putExtra(CameraActivity.EXTRA_OUTPUT_URI, "content://x/y.jpg")
        val camera = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        val labels = mutableListOf<String>()
        fun collect(view: android.view.View) {
            if (view is Button) labels += view.text.toString()
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(camera.window.decorView)
        assertEquals(listOf("Capture", "Switch", "Cancel"), labels)
        // setup runs the activity to resumed, by which time it has asked for the camera permission
        // alone.
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(camera).lastRequestedPermission.requestedPermissions.single())

        // Without EXTRA_OUTPUT_URI the activity finishes itself during setup.
        val bare = Robolectric.buildActivity(CameraActivity::class.java, Intent(appContext, CameraActivity::class.java)).setup().get()
        assertTrue(bare.isFinishing)
    }
}
