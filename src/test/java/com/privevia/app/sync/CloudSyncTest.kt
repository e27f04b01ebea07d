/*
 * Runs cloud push and pull against a stub REST server started on a free port for each test. The
 * tests check that sync refuses to run without an API key, that a push uploads a project's records
 * once and a repeat push accepts nothing, and that a pull into a separate database rebuilds the
 * tree and its logs. App state is reset before and after each test. SyncService instances are
 * built over whichever DAO a step syncs, and rows reads the stub's tables directly to see what
 * arrived.
 */
package com.privevia.app.sync

import com.privevia.app.appContext
import com.privevia.app.data.AppDatabase
import com.privevia.app.data.FieldLogDao
import com.privevia.app.data.FieldLogRepository
import com.privevia.app.data.LogRecordEntity
import com.privevia.app.resetAppState
import com.privevia.app.startStub
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private lateinit var server: Process
    private lateinit var url: String
    /**
     * Declared as a getter, so every use builds a new SyncSettingsRepository over appContext
     * instead of keeping one across resetAppState.
     */
    private val settings get() = SyncSettingsRepository(appContext)

    @Before fun start() {
        // Port 0 lets the stub choose a free port, which startStub returns with the process; the
        // key passed here must match the headers in rows and the key saved by the passing tests.
        val (process, port) = startStub("supabase_rest.py", "--port", "0", "--key", "anon-key")
        server = process
        url = "http://127.0.0.1:$port"
        resetAppState()
    }

    @After fun stop() {
        server.destroy()
        resetAppState()
    }

    /**
     * Each call gets a new SyncState, so one service can target the first database and another the
     * fresh one within a single test.
     */
    private fun service(dao: FieldLogDao) = SyncService(dao, SyncState(appContext), appContext, settings, SupabaseRemoteApi())

    /**
     * Counts a stub table's rows by fetching all columns and measuring the JSON array returned;
     * for example, one registered device gives 1.
     */
    private fun rows(table: String) = URL("$url/rest/v1/$table?select=*").openConnection().run {
        setRequestProperty("apikey", "anon-key")
        setRequestProperty("Authorization", "Bearer anon-key")
        org.json.JSONArray(getInputStream().bufferedReader().readText()).length()
    }

    /**
     * With an empty key saved, both push and pull must fail with a message naming the API Key, and
     * no device row may reach the stub.
     */
    @Test fun refusesWithoutSettings() = runBlocking {
        settings.save(url, "")
        val service = service(AppDatabase.get(appContext).dao())
        val push = service.syncNow()
        val pull = service.pullFromCloud()
        assertFalse(push.success)
        assertTrue(push.message, push.message.contains("API Key"))
        assertFalse(pull.success)
        assertTrue(pull.message.contains("API Key"))
        assertEquals(0, rows("devices"))
    }

    @Test fun pushThenPullIntoFreshDatabase() = runBlocking {
        settings.save(url, "anon-key")
        val first = AppDatabase.get(appContext).dao()
        val repository = FieldLogRepository(first)
        val root = repository.loadState().nodes.first()
        val child = repository.addNode(root.projectId, root.id, "child")
        repository.saveNodeLog(LogRecordEntity(nodeId = child, eventTime = System.currentTimeMillis(), latitude = 1.5,
            longitude = null, locationText = "", event = "cloud event", people = "", notes = "", deviceName = "",
            model = "", technicalParameters = "", capacity = "", motorVoltage = "", ratedPower = "", ratedCurrent = "",
            motorSpeed = "", pressure = "", ratio = "", source = "Node"))

        val pushed = service(first).syncNow()
        assertTrue(pushed.message, pushed.success)
        // The starting tree's nodes plus child give five; the push also registers exactly one
        // device.
        assertEquals(mapOf("project" to 1, "node" to 5, "log" to 1), pushed.acceptedCounts)
        assertEquals(1, rows("devices"))
        // Pushing unchanged data a second time must accept zero records of every kind.
        val again = service(first).syncNow()
        assertEquals(mapOf("project" to 0, "node" to 0, "log" to 0), again.acceptedCounts)

        // After the reset, a different database file is opened, so everything checked below is
        // what the pull wrote into fresh.db.
        resetAppState()
        val fresh = AppDatabase.get(appContext, "fresh.db").dao()
        val pulled = service(fresh).pullFromCloud()
        assertTrue(pulled.message, pulled.success)
        assertEquals(1, fresh.getAllProjectsForSync().size)
        val pulledChild = fresh.getAllNodesForSync().single { it.name == "child" }
        // The parent is checked through its uuid because local ids in the two databases need not
        // match.
        assertEquals(root.uuid, fresh.getAllNodesForSync().single { it.id == pulledChild.parentId }.uuid)
        val log = fresh.getLogs().single()
        assertEquals(pulledChild.id, log.nodeId)
        assertEquals("cloud event", log.event)
        assertEquals(1.5, log.latitude!!, 0.0)

        // After a local rename, a second pull must end its message with the given suffix and must
        // leave the local name in place.
        FieldLogRepository(fresh).renameNode(pulledChild, "renamed here")
        val second = service(fresh).pullFromCloud()
        assertTrue(second.message, second.message.endsWith("跳过旧版本 1"))
        assertEquals("renamed here", fresh.findNodeByUuid(pulledChild.uuid)!!.name)
    }
}
