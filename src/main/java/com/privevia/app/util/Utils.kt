/*
 * Stateless helpers that turn app data into display text, plus a short toast.
 */
package com.privevia.app.util

import android.content.Context
import android.widget.Toast
import com.privevia.app.data.LogRecordEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Any language other than exactly "zh" falls back to English.
 */
fun t(language: String, zh: String, en: String): String = if (language == "zh") zh else en

/**
 * Locale.CHINA makes the weekday name Chinese on every device, and two spaces separate it from the
 * date.
 */
fun dayFormat(time: Long): String =
    SimpleDateFormat("yyyy-MM-dd  EEEE", Locale.CHINA).format(Date(time))

/**
 * Returns an empty string when no values are given or all are blank.
 */
fun firstNonEmpty(vararg values: String): String =
    values.firstOrNull { it.isNotBlank() } ?: ""

fun toast(context: Context, message: String) =
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

/**
 * Blank fields are skipped, so a log with only event "a" and model "b" gives "Event: a | Model:
 * b".
 */
fun logSummary(log: LogRecordEntity): String =
    buildList {
        log.event.takeIf(String::isNotBlank)?.let { add("Event: $it") }
        log.people.takeIf(String::isNotBlank)?.let { add("People: $it") }
        log.notes.takeIf(String::isNotBlank)?.let { add("Notes: $it") }
        log.deviceName.takeIf(String::isNotBlank)?.let { add("Device: $it") }
        log.model.takeIf(String::isNotBlank)?.let { add("Model: $it") }
        log.technicalParameters.takeIf(String::isNotBlank)?.let { add("Tech: $it") }
    }.joinToString(" | ")
