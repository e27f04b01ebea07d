/*
 * Extension helpers that read optional JSON fields as Kotlin nulls and map JSON arrays of objects
 * to lists.
 */
package com.privevia.app.sync

import org.json.JSONArray
import org.json.JSONObject

/** Absent keys and JSON null both give null. */
fun JSONObject.optNullableString(key: String): String? = if (isNull(key)) null else optString(key)

fun JSONObject.optNullableLong(key: String): Long? = if (isNull(key)) null else optLong(key)

/**
 * A present but non-numeric value is not null, so optDouble returns NaN for it.
 */
fun JSONObject.optNullableDouble(key: String): Double? = if (isNull(key)) null else optDouble(key)

/** A null array gives an empty list. */
fun <T> JSONArray?.toList(transform: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else List(length()) { transform(getJSONObject(it)) }
