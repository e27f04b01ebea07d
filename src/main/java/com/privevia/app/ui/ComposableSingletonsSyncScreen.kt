package com.privevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas of the sync screen, each wrapped under a fixed key and untracked.
@OptIn(ComposeCompilerApi::class)
object `ComposableSingletons$SyncScreenKt` {
    /**
     * The cast picks the call shape; it must match the block's parameters, with the RowScope
     * receiver before Composer and Int.
     */
    internal var lambda_1: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(591521904, false, ComposableSingletonsSyncScreen1) as (RowScope, Composer, Int) -> Unit;

    /**
     * Unlike lambda_1 and lambda_4, this block takes no RowScope, so it is cast to the
     * two-parameter shape.
     */
    internal var lambda_2: (Composer, Int) -> Unit =
        composableLambdaInstance(797058391, false, ComposableSingletonsSyncScreen2) as (Composer, Int) -> Unit;

    internal var lambda_3: (Composer, Int) -> Unit =
        composableLambdaInstance(806828952, false, ComposableSingletonsSyncScreen3) as (Composer, Int) -> Unit;

    internal var lambda_4: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(905745829, false, ComposableSingletonsSyncScreen4) as (RowScope, Composer, Int) -> Unit
}
