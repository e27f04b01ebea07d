/*
 * Produces random version 4 UUID strings in the standard hyphenated form.
 */
package com.privevia.app.sync

import java.util.UUID

/**
 * UUID生成器工具类
 */
object UuidGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
