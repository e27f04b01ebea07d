package com.privevia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
            scenario.onActivity { println("Screenshot of the first screen: " + screenshot(it, "target/screenshots/start.png").absolutePath) }
        }
    }
}
