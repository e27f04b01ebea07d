/*
 * Pairs a category node entity with an integer depth in one immutable value.
 */
package com.privevia.app.ui

import com.privevia.app.data.CategoryNodeEntity

data class FlatNode(val node: CategoryNodeEntity, val depth: Int)
