/*
 * Pairs a category node with an integer depth value.
 */
package com.privevia.app.util

import com.privevia.app.data.CategoryNodeEntity

data class FlatNode(
    val node: CategoryNodeEntity,
    val depth: Int
)
