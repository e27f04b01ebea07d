/*
 * Tests FieldLogRepository and FieldLogDao directly against the Room database in Robolectric's app
 * folder, with no UI. open resets shared state and builds a fresh DAO and repository for each
 * test. The log and photo helpers build entities with every field but the tested ones left empty.
 * Cases cover default seeding, node edits and deletion rules, and one log per node per day. They
 * also cover the photo recycle bin and sync state, change counting and clearing, the ZIP export
 * and migration from a version 2 database.
 */
package com.privevia.app.data

import android.database.sqlite.SQLiteDatabase
import com.privevia.app.appContext
import com.privevia.app.resetAppState
import com.privevia.app.util.ArchiveService
import com.privevia.app.util.SafeStorage
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var dao: FieldLogDao
    private lateinit var repository: FieldLogRepository

    @Before fun open() {
        resetAppState()
        dao = AppDatabase.get(appContext).dao()
        repository = FieldLogRepository(dao)
    }

    @After fun close() = resetAppState()

    /**
     * Every text field is empty and source is Node; only node, time and event vary.
     */
    private fun log(nodeId: Int, eventTime: Long, event: String) = LogRecordEntity(
        nodeId = nodeId, eventTime = eventTime, latitude = null, longitude = null, locationText = "",
        event = event, people = "", notes = "", deviceName = "", model = "", technicalParameters = "",
        capacity = "", motorVoltage = "", ratedPower = "", ratedCurrent = "", motorSpeed = "",
        pressure = "", ratio = "", source = "Node",
    )

    /**
     * fileName is the last path segment and remark is r; the file itself is not written.
     */
    private fun photo(nodeId: Int, filePath: String = "photos/a.jpg") = PhotoRecordEntity(
        nodeId = nodeId, filePath = filePath, fileName = filePath.substringAfterLast('/'),
        capturedAt = System.currentTimeMillis(), latitude = null, longitude = null, locationText = "", remark = "r",
    )

    @Test fun seedingHappensOnce() = runBlocking {
        val first = repository.loadState()
        assertEquals(DEFAULT_PROJECT_NAME, dao.findProject(DEFAULT_PROJECT_NAME)?.name)
        assertEquals(listOf("现场总览", "设备", "施工", "问题整改"), first.nodes.map { it.name })
        assertEquals(14, first.fieldConfigs.size)
        assertEquals("locationText", first.fieldConfigs.first().fieldKey)
        // A second loadState returns the same project, 4 nodes and 14 configs, and there is still
        // one project, so seeding ran once.
        val second = repository.loadState()
        assertEquals(first.projectId, second.projectId)
        assertEquals(4, second.nodes.size)
        assertEquals(14, second.fieldConfigs.size)
        assertEquals(1, dao.getAllProjectsForSync().size)
    }

    @Test fun nodesAddMoveAndDelete() = runBlocking {
        val data = repository.loadState()
        val (a, b) = data.nodes
        // Names are trimmed, so the padded name is stored as child.
        val child = repository.addNode(data.projectId, a.id, " child ")
        val second = repository.addNode(data.projectId, a.id, "second")
        val nodes = dao.getNodes(data.projectId)
        // sortOrder counts existing siblings: child took 0, so second gets 1.
        assertEquals(1, nodes.first { it.id == second }.sortOrder)
        assertEquals("child", nodes.first { it.id == child }.name)
        repository.moveNode(nodes.first { it.id == child }, b.id)
        repository.addNode(data.projectId, b.id, "later")
        val moved = dao.getNodes(data.projectId).first { it.id == child }
        assertEquals(b.id, moved.parentId)
        // The moved node was b's first child, so it gets 0, and adding later behind it leaves that
        // unchanged.
        assertEquals(0, moved.sortOrder)

        // deleteNode refuses a node with a child, one holding a photo and one holding a log, and
        // returns false each time.
        assertFalse(repository.deleteNode(b.id))
        repository.insertPhoto(photo(second))
        assertFalse(repository.deleteNode(second))
        repository.saveNodeLog(log(child, System.currentTimeMillis(), "e"))
        assertFalse(repository.deleteNode(child))
        val empty = repository.addNode(data.projectId, null, "empty")
        assertTrue(repository.deleteNode(empty))
        // Deletion is soft: the row stays, with deletedAt set.
        assertNotNull(dao.getNodes(data.projectId).first { it.id == empty }.deletedAt)
    }

    @Test fun oneLogPerNodePerDay() = runBlocking {
        val node = repository.loadState().nodes.first()
        val now = System.currentTimeMillis()
        val id = repository.saveNodeLog(log(node.id, now, "first"))
        val uuid = dao.getNodeLogsByNode(node.id).single().uuid
        // A second save on the same day returns the same id and keeps the uuid, replacing only the
        // content.
        assertEquals(id, repository.saveNodeLog(log(node.id, now + 1, "second")))
        assertEquals(listOf("second" to uuid), dao.getNodeLogsByNode(node.id).map { it.event to it.uuid })
        assertEquals("second", repository.getNodeLogForToday(node.id)?.event)
        // Two days earlier, now minus 172,800,000 ms, falls on another day, so a second row is
        // added.
        repository.saveNodeLog(log(node.id, now - 2 * 86_400_000L, "older"))
        assertEquals(2, dao.getNodeLogsByNode(node.id).size)
        repository.deleteLog(dao.getNodeLogsByNode(node.id).first())
        // After one of the two logs is deleted, loadState lists one.
        assertEquals(1, repository.loadState().logs.size)
    }

    @Test fun photosRecycleBin() = runBlocking {
        val (a, b) = repository.loadState().nodes
        val id = repository.insertPhoto(photo(a.id))
        dao.markMediaSynced(dao.getPhotos().single().uuid)
        assertEquals("SYNCED", dao.getPhotos().single().syncState)
        repository.updatePhoto(dao.getPhotos().single().copy(remark = "edited"))
        // Editing a synced photo marks it LOCAL again.
        assertEquals("LOCAL", dao.getPhotos().single().syncState)

        // deletePhoto is soft: the row leaves getPhotos but keeps its id in getDeletedPhotos.
        repository.deletePhoto(dao.getPhotos().single())
        assertTrue(dao.getPhotos().isEmpty())
        val deleted = dao.getDeletedPhotos().single()
        assertEquals(id, deleted.id)
        // A row counts as expired only when its updatedAt is before the cutoff: with updatedAt
        // 1000, a cutoff of 1000 finds none and a cutoff of 1001 finds it.
        assertTrue(repository.getExpiredDeletedPhotos(deleted.updatedAt).isEmpty())
        assertEquals(1, repository.getExpiredDeletedPhotos(deleted.updatedAt + 1).size)

        // Restoring can put the photo into another node, and it clears deletedAt.
        repository.restorePhoto(deleted, b.id)
        val restored = dao.getPhotos().single()
        assertEquals(b.id, restored.nodeId)
        assertNull(restored.deletedAt)
        repository.permanentlyDeletePhoto(restored)
        assertNull(dao.findPhotoByUuid(restored.uuid))
    }

    @Test fun changesSinceAndClearAll() = runBlocking {
        val data = repository.loadState()
        // The sleeps keep since strictly after the seeding and before the new writes, so only the
        // new node and photo are counted: 1 + 1 = 2.
        Thread.sleep(5)
        val since = System.currentTimeMillis()
        Thread.sleep(5)
        repository.addNode(data.projectId, null, "new")
        repository.insertPhoto(photo(data.nodes.first().id))
        assertEquals(2, repository.getAllChangesSince(since))
        repository.clearAllData()
        // clearAllData leaves no changes from time 0 onward and no nodes.
        assertEquals(0, repository.getAllChangesSince(0))
        assertTrue(dao.getAllNodesForSync().isEmpty())
    }

    @Test fun exportZipHoldsDataAndMedia() = runBlocking {
        val node = repository.loadState().nodes.first()
        val uri = SafeStorage.createFile(appContext, "photos/${node.name}", "p.jpg", "image/jpeg")
        // The media file holds three bytes, which the archive must keep, so media/p.jpg reads back
        // as 3.
        SafeStorage.openOutputStream(appContext, uri)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        repository.insertPhoto(photo(node.id, "photos/${node.name}/p.jpg"))
        repository.saveNodeLog(log(node.id, System.currentTimeMillis(), "exported"))

        val path = ArchiveService(appContext, dao).exportZip()
        val entries = ZipInputStream(SafeStorage.openInputStream(appContext, SafeStorage.resolveUri(appContext, path))!!)
            .use { zip -> generateSequence { zip.nextEntry }.map { it.name to zip.readBytes() }.toMap() }
        // The archive holds a manifest, two CSV tables, a copy of the database and each media file
        // under media/ by its file name.
        assertEquals(
            setOf("manifest.json", "logs.csv", "photos.csv", "database/field-photo-log.db", "media/p.jpg"),
            entries.keys,
        )
        // logs.csv wraps text values in double quotes.
        assertTrue(String(entries.getValue("logs.csv")).contains("\"exported\""))
        assertEquals(3, entries.getValue("media/p.jpg").size)
        // The export is recorded with the path exportZip returned.
        assertEquals(path, dao.getExports().single().exportPath)
    }

    @Test fun migratesVersionTwo() = runBlocking {
        // open already cached the default database; resetting closes and clears it, so the next
        // get opens v2.db.
        resetAppState()
        val file = appContext.getDatabasePath("v2.db").apply { parentFile!!.mkdirs() }
        // Builds the version 2 schema by hand, with none of the uuid, updatedAt, mediaType or
        // deletedAt columns, and one row in the main tables.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE projects (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, createdAt INTEGER NOT NULL)",
                "CREATE TABLE field_configs (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, projectId INTEGER NOT NULL, fieldKey TEXT NOT NULL, displayName TEXT NOT NULL, sortOrder INTEGER NOT NULL)",
                "CREATE TABLE export_records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, exportedAt INTEGER NOT NULL, exportPath TEXT NOT NULL, status TEXT NOT NULL)",
                "CREATE TABLE category_nodes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, projectId INTEGER NOT NULL, parentId INTEGER, name TEXT NOT NULL, sortOrder INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)",
                "CREATE TABLE photo_records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, nodeId INTEGER NOT NULL, logId INTEGER, filePath TEXT NOT NULL, fileName TEXT NOT NULL, capturedAt INTEGER NOT NULL, latitude REAL, longitude REAL, locationText TEXT NOT NULL, remark TEXT NOT NULL)",
                "CREATE TABLE log_records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, nodeId INTEGER NOT NULL, eventTime INTEGER NOT NULL, latitude REAL, longitude REAL, locationText TEXT NOT NULL, event TEXT NOT NULL, people TEXT NOT NULL, notes TEXT NOT NULL, deviceName TEXT NOT NULL, model TEXT NOT NULL, technicalParameters TEXT NOT NULL, capacity TEXT NOT NULL, motorVoltage TEXT NOT NULL, ratedPower TEXT NOT NULL, ratedCurrent TEXT NOT NULL, motorSpeed TEXT NOT NULL, pressure TEXT NOT NULL, ratio TEXT NOT NULL, source TEXT NOT NULL)",
                "INSERT INTO projects VALUES (1, 'Default Project', 100)",
                "INSERT INTO category_nodes VALUES (1, 1, NULL, 'old node', 0, 100, 100)",
                "INSERT INTO photo_records VALUES (1, 1, NULL, 'photos/old/a.jpg', 'a.jpg', 200, NULL, NULL, '', 'kept')",
                "INSERT INTO log_records VALUES (1, 1, 300, NULL, NULL, '', 'old event', '', '', '', '', '', '', '', '', '', '', '', '', 'Node')",
            ).forEach(db::execSQL)
            // Sets SQLite's user_version, so Room opens the file as version 2 and runs its
            // migrations from there.
            db.version = 2
        }
        val migrated = AppDatabase.get(appContext, "v2.db").dao()
        // After migration, mediaType is PHOTO and each row has a uuid, the photo's being 32
        // characters. updatedAt takes each row's existing time: photo 200 from capturedAt, log 300
        // from eventTime and project 100 from createdAt.
        val photo = migrated.getPhotos().single()
        assertEquals("kept", photo.remark)
        assertEquals("PHOTO", photo.mediaType)
        assertEquals(200L, photo.updatedAt)
        assertEquals(32, photo.uuid.length)
        assertEquals("old event", migrated.getLogs().single().event)
        assertEquals(300L, migrated.getLogs().single().updatedAt)
        assertTrue(migrated.getAllNodesForSync().single().uuid.isNotEmpty())
        assertEquals(100L, migrated.findProject("Default Project")!!.updatedAt)
    }
}
