/*
 * Drives LAN sync against a stub server started with the trust token "tok". The tests cover
 * discovery and connection, pushing records and photo bytes, pulling records only the server
 * holds, a UI round trip, a two-way run that stops when its push is rejected, and the pre-sync
 * media scan. Each test gets a reset app, a DAO and repository over the default database, and one
 * SyncService sharing syncState. connect must therefore run before any sync call, and each result
 * is read afterwards from service.status. Separate SyncClient instances play a second device that
 * seeds or reads the server directly.
 */
package com.privevia.app.sync

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.privevia.app.appContext
import com.privevia.app.clickText
import com.privevia.app.data.AppDatabase
import com.privevia.app.data.FieldLogDao
import com.privevia.app.data.FieldLogRepository
import com.privevia.app.data.LogRecordEntity
import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.launchApp
import com.privevia.app.resetAppState
import com.privevia.app.startStub
import com.privevia.app.waitForText
import com.privevia.app.util.SafeStorage
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LanSyncTest {
    /**
     * An empty compose rule, because only the UI test launches the app, doing so itself through
     * launchApp.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var server: Process
    private var port = 0
    private lateinit var dao: FieldLogDao
    private lateinit var repository: FieldLogRepository
    private lateinit var syncState: SyncState
    private lateinit var service: SyncService

    @Before fun start() {
        val (process, httpPort) = startStub("lan_sync_server.py", "--port", "0", "--token", "tok")
        server = process
        port = httpPort
        resetAppState()
        dao = AppDatabase.get(appContext).dao()
        repository = FieldLogRepository(dao)
        syncState = SyncState(appContext)
        // The service holds the same syncState the tests read and change, which lets a test swap
        // the trust token under it.
        service = SyncService(dao, syncState, appContext, SyncSettingsRepository(appContext), SupabaseRemoteApi())
    }

    @After fun stop() {
        server.destroy()
        resetAppState()
    }

    /**
     * Builds a log with no coordinates and every text field empty except event, which is the only
     * value the tests vary.
     */
    private fun log(nodeId: Int, event: String) = LogRecordEntity(
        nodeId = nodeId, eventTime = System.currentTimeMillis(), latitude = null, longitude = null, locationText = "",
        event = event, people = "", notes = "", deviceName = "", model = "", technicalParameters = "", capacity = "",
        motorVoltage = "", ratedPower = "", ratedCurrent = "", motorSpeed = "", pressure = "", ratio = "", source = "Node",
    )

    /**
     * Stores a photo record for a node and returns it by looking up the inserted id. When bytes is
     * given, it first writes them to a file whose folder and name are split from path at the last
     * slash. Passing null leaves the record pointing at a file that does not exist, which the scan
     * test counts as missing.
     */
    private suspend fun addPhoto(nodeId: Int, path: String, bytes: ByteArray?): PhotoRecordEntity {
        if (bytes != null) {
            val uri = SafeStorage.createFile(appContext, path.substringBeforeLast('/'), path.substringAfterLast('/'), "image/jpeg")
            SafeStorage.openOutputStream(appContext, uri)!!.use { it.write(bytes) }
        }
        val id = repository.insertPhoto(PhotoRecordEntity(nodeId = nodeId, filePath = path, fileName = path.substringAfterLast('/'),
            capturedAt = System.currentTimeMillis(), latitude = null, longitude = null, locationText = "", remark = ""))
        return dao.getPhotos().first { it.id == id }
    }

    /**
     * Connects to the stub with the right token and fails the test unless connect reports success.
     */
    private suspend fun connect() = assertTrue(service.connect("127.0.0.1", port, "tok"))

    /**
     * Casts the service's last status, so any status other than Complete throws and fails the
     * test.
     */
    private fun complete() = service.status as SyncService.SyncStatus.Complete

    @Test fun discoversAndConnects() = runBlocking {
        // Limits discovery to the loopback address through a system property, so the stub is the
        // single result.
        System.setProperty(DiscoveryService.ADDRESSES_PROPERTY, "127.0.0.1")
        val found = DiscoveryService().discover(timeoutMs = 1000).single()
        assertEquals(port, found.port)
        assertEquals("tok", found.trustToken)
        assertTrue(service.connect(found.ip, found.port, found.trustToken))
        assertEquals("127.0.0.1", service.savedServerIp)
        assertTrue(service.hasTrustedComputer)

        // Binding port 0 and closing the socket at once yields a port that nothing listens on,
        // which forces connect to fail.
        val closed = ServerSocket(0).use { it.localPort }
        assertFalse(service.connect("127.0.0.1", closed))
        assertTrue(service.status is SyncService.SyncStatus.Error)
        // A failed connect sets an Error status but keeps the port saved by the earlier successful
        // connect.
        assertEquals(port, service.savedServerPort)
    }

    @Test fun pushesRecordsAndMedia() = runBlocking {
        val node = repository.loadState().nodes.first()
        repository.saveNodeLog(log(node.id, "pushed"))
        val photo = addPhoto(node.id, "photos/${node.name}/a.jpg", byteArrayOf(7, 8, 9))
        connect()
        service.syncToServer(mode = "incremental")
        // 1 project, 4 nodes, 14 field configs, 1 log, 1 photo
        assertEquals(21, complete().accepted)
        // The pushed photo is marked SYNCED, and a separate client can download its three bytes
        // back by uuid.
        assertEquals("SYNCED", dao.findPhotoByUuid(photo.uuid)!!.syncState)
        assertTrue(syncState.lastSyncTime > 0)
        val held = ByteArrayOutputStream()
        assertTrue(SyncClient("127.0.0.1", port, "tok").downloadMedia(photo.uuid, held))
        assertEquals(listOf<Byte>(7, 8, 9), held.toByteArray().toList())

        // An incremental push right after a sync sends nothing, while a full push resends all 21
        // records.
        service.syncToServer(mode = "incremental")
        assertEquals(0, complete().accepted)
        service.syncToServer(mode = "full")
        assertEquals(21, complete().accepted)
    }

    /**
     * Another device uploads a child, its parent, a node reusing the local root's uuid, a log and
     * a photo. The pull must link them all by uuid and count the stale root as one conflict while
     * keeping the root's local name.
     */
    @Test fun pullsWhatOnlyTheServerHas() = runBlocking {
        val local = repository.loadState().nodes.first()
        // The child is listed before its parent, so the pull must resolve parent-uuid even though
        // that node comes later in the same change set.
        val child = CategoryNodeChange("child-uuid", "parent-uuid", "remote child", 0, 10, 10, null)
        val parent = CategoryNodeChange("parent-uuid", null, "remote parent", 9, 10, 10, null)
        val stale = CategoryNodeChange(local.uuid, null, "stale name", 0, 10, 10, null)
        val remoteLog = LogRecordChange("log-uuid", "child-uuid", 20, null, null, "", "remote event", "", "", "", "", "", "",
            "", "", "", "", "", "", "Node", 20, null)
        val media = MediaRecordChange("media-uuid", "child-uuid", "log-uuid", null, "r.jpg", "photos/remote/r.jpg", "PHOTO",
            30, null, null, "", "remote remark", null, 30, null)
        val other = SyncClient("127.0.0.1", port, "tok")
        other.sendChanges(SyncRequest("other-device", "Default Project",
            changes = ChangeSet(categoryNodes = listOf(child, parent, stale), logRecords = listOf(remoteLog), photoRecords = listOf(media))))
        // The photo's bytes are uploaded apart from its record; the pull must fetch them and write
        // them where the stored filePath resolves.
        assertTrue(other.uploadMedia("media-uuid", byteArrayOf(4, 2).inputStream(), "r.jpg", "PHOTO", "photos/remote/r.jpg"))

        connect()
        service.syncFromServer(mode = "incremental")
        assertEquals(1, complete().conflicts)
        val parentId = dao.findNodeByUuid("parent-uuid")!!.id
        val childNode = dao.findNodeByUuid("child-uuid")!!
        assertEquals(parentId, childNode.parentId)
        assertEquals(childNode.id, dao.findLogByUuid("log-uuid")!!.nodeId)
        val photo = dao.findPhotoByUuid("media-uuid")!!
        assertEquals(childNode.id, photo.nodeId)
        assertEquals(dao.findLogByUuid("log-uuid")!!.id, photo.logId)
        val file = SafeStorage.openInputStream(appContext, SafeStorage.resolveUri(appContext, photo.filePath))!!
        assertEquals(listOf<Byte>(4, 2), file.use { it.readBytes() }.toList())
        assertEquals(local.name, dao.findNodeByUuid(local.uuid)!!.name)
    }

    @Test @Config(qualifiers = "h1200dp")
    fun mainScreenShowsThePulledNodeAfterBack() {
        // Seeds one node from another device, walks the LAN sync screens by their labels, waits
        // for the given text after the last click, goes back and expects the pulled node's name on
        // the main screen.
        runBlocking { SyncClient("127.0.0.1", port, "tok").sendChanges(SyncRequest("other", "Default Project",
            changes = ChangeSet(categoryNodes = listOf(CategoryNodeChange("pulled-uuid", null, "电脑节点", 5, 10, 10, null))))) }
        launchApp().use {
            listOf("局域网同步", "搜索电脑", "选择", "电脑 -> 手机").forEach { rule.clickText(it) }
            rule.waitForText("同步完成")
            rule.clickText("返回")
            rule.waitForText("电脑节点")
        }
    }

    /**
     * The first run pulls the remote node and pushes the local root. The second run uses a wrong
     * token, so its push gets HTTP 401 and the newly seeded second-uuid node must stay absent,
     * showing the pull step does not run after a failed push.
     */
    @Test fun bidirectionalStopsAfterFailedPush() = runBlocking {
        val node = repository.loadState().nodes.first()
        val remote = CategoryNodeChange("remote-uuid", null, "remote", 5, 10, 10, null)
        SyncClient("127.0.0.1", port, "tok").sendChanges(SyncRequest("other", "Default Project", changes = ChangeSet(categoryNodes = listOf(remote))))
        connect()
        service.syncBidirectional(mode = "incremental")
        assertEquals("remote", dao.findNodeByUuid("remote-uuid")!!.name)
        // A full fetch by another client proves the local root reached the server during the first
        // run.
        val held = SyncClient("127.0.0.1", port, "tok").fetchChanges(0, "full").changes.categoryNodes.map { it.uuid }
        assertTrue(node.uuid in held)

        repository.addNode(node.projectId, node.id, "after")
        // Changing the shared token makes the service send a value the stub rejects.
        syncState.trustToken = "wrong"
        SyncClient("127.0.0.1", port, "tok").sendChanges(SyncRequest("other", "Default Project",
            changes = ChangeSet(categoryNodes = listOf(remote.copy(uuid = "second-uuid", updatedAt = 20)))))
        service.syncBidirectional(mode = "incremental")
        val error = service.status as SyncService.SyncStatus.Error
        assertTrue(error.message, error.message.startsWith("Server error: HTTP 401") && error.message.contains("trust token"))
        assertNull(dao.findNodeByUuid("second-uuid"))
    }

    /**
     * Both photos count as pending uploads, and only the one written without bytes counts as a
     * missing file.
     */
    @Test fun scanCountsUnsyncedAndMissingFiles() = runBlocking {
        val node = repository.loadState().nodes.first()
        addPhoto(node.id, "photos/n/here.jpg", byteArrayOf(1))
        addPhoto(node.id, "photos/n/gone.jpg", null)
        val scan = service.scanBeforeSync()
        assertEquals(SyncService.PreSyncScanResult(missingFiles = 1, pendingUploads = 2, totalMedia = 2, hasIssues = true), scan)
    }
}
