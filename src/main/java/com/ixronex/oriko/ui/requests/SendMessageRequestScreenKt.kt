package com.ixronex.oriko.ui.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Singleton composable lambdas used by the send-message request screen; their bodies live in the numbered lambda classes.
@Suppress("UNCHECKED_CAST", "ObjectPropertyName", "ClassName")
object `ComposableSingletons$SendMessageRequestScreenKt` {
    /**
     * The number is this lambda's fixed group key and must stay unique and stable; false means it
     * isn't tracked, as the singleton INSTANCE captures nothing that can change.
     */
    internal val lambda_1: (Composer, Int) -> Unit = composableLambdaInstance(
        -1100900426,
        false,
        `ComposableSingletons$SendMessageRequestScreenKt$1`.INSTANCE,
    ) as (Composer, Int) -> Unit

    internal val lambda_2: (Composer, Int) -> Unit = composableLambdaInstance(
        -687101866,
        false,
        `ComposableSingletons$SendMessageRequestScreenKt$2`.INSTANCE,
    ) as (Composer, Int) -> Unit

    /**
     * RowScope comes first as the receiver, so this fits only Row-scoped content slots; the
     * trailing Int is Compose's change bitmask.
     */
    internal val lambda_3: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        210049120,
        false,
        `ComposableSingletons$SendMessageRequestScreenKt$3`.INSTANCE,
    ) as (RowScope, Composer, Int) -> Unit
}
