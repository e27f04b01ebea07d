/*
 * Drives the main screen the way a user would, clicking visible labels and typing into fields
 * through the TestSupport helpers. It checks what the screen then shows and, in places, the rows
 * the DAO returns. Every test resets the database singleton and FileProvider cache before and
 * after itself. Each runs the launched activity inside use, so the activity is closed at the end.
 * The h1200dp qualifier gives a 1200dp tall screen to lay the screens out on.
 */
package com.privevia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.privevia.app.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class MainScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun reset() = resetAppState()

    @After fun close() = resetAppState()

    /**
     * A getter, so each use calls AppDatabase.get again and reaches the instance opened after the
     * latest reset.
     */
    private val dao get() = AppDatabase.get(appContext).dao()

    /**
     * Waits up to 10 seconds until no node shows text; waitUntil throws on timeout, which fails
     * the test.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun nodeMenu(item: String) {
        rule.clickText("节点操作")
        rule.clickText(item)
    }

    @Test fun addRenameMoveAndDeleteANode() {
        launchApp().use {
            rule.waitForText("现场总览")
            nodeMenu("添加子节点")
            rule.field("节点名称").performTextInput("子节点A")
            rule.clickText("保存")
            // The path line lists the parent before the new child, so this shows the child was
            // added under 现场总览.
            rule.waitForText("现场总览 / 子节点A")

            nodeMenu("重命名")
            rule.field("子节点A").performTextReplacement("子节点B")
            rule.clickText("保存")
            rule.waitForText("现场总览 / 子节点B")

            nodeMenu("移动")
            rule.waitForText("顶层（无父节点）")
            rule.clickText("设备")
            // Choosing 设备 in the move dialog reparents the node, so its path now starts with 设备.
            rule.waitForText("设备 / 子节点B")

            nodeMenu("删除节点")
            rule.clickText("确定")
            gone("子节点B")
            rule.waitForText("现场总览")
        }
    }

    @Test fun logIsSavedOncePerDayAndKeepsItsNode() {
        launchApp().use {
            rule.clickText("设备")
            rule.clickText("编辑今日日志")
            rule.field("事件").performTextInput("检查电机")
            rule.clickText("保存")
            rule.waitForText("Event: 检查电机")

            rule.clickText("编辑今日日志")
            rule.waitForText("检查电机")
            rule.field("检查电机").performTextReplacement("更换轴承")
            rule.clickText("保存")
            rule.waitForText("Event: 更换轴承")
            gone("Event: 检查电机")
            // Two saves on one day leave a single log row, because the second save replaced the
            // first.
            assertEquals(1, runBlocking { dao.getLogs() }.size)

            nodeMenu("删除节点")
            rule.clickText("确定")
            // The node still holds the log, so deletion is refused with this message.
            rule.waitForText("无法删除节点")
        }
    }

    @Test fun renamedFieldLabelShowsInTheLogEditor() {
        launchApp().use {
            rule.waitForText("现场总览")
            rule.clickText("字段设置")
            rule.field("事件").performTextReplacement("事件名称")
            rule.clickText("保存")
            rule.waitForIdle()
            rule.clickText("编辑今日日志")
            rule.waitForText("事件名称")
        }
    }

    @Test fun languageIsKeptAfterRestart() {
        launchApp().use {
            rule.clickText("English")
            rule.waitForText("Field Photo Log")
            rule.waitForText("Edit Today's Log")
        }
        // The second launch has to read the language chosen in the first, so it shows the English
        // title and the 中文 choice.
        launchApp().use {
            rule.waitForText("Field Photo Log")
            rule.waitForText("中文")
        }
    }

    @Test fun clearAllDataLeavesFreshDefaults() {
        launchApp().use {
            rule.waitForText("现场总览")
            nodeMenu("添加根节点")
            rule.field("节点名称").performTextInput("临时节点")
            rule.clickText("保存")
            rule.waitForText("临时节点")
            rule.clickText("清空数据")
            rule.clickText("确定")
            gone("临时节点")
            rule.waitForText("问题整改")
            val nodes = runBlocking { dao.getAllNodesForSync() }
            assertEquals(listOf("现场总览", "设备", "施工", "问题整改"), nodes.map { it.name })
            // After clearing, the defaults come back: the four seeded nodes in order and 14 field
            // configs, the same counts DataLayerTest checks after first seeding.
            assertEquals(14, runBlocking { dao.getFieldConfigsSince(0) }.size)
        }
    }
}
