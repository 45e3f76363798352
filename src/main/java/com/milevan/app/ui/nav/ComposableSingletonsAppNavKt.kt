package com.milevan.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.milevan.app.ui.notifications.NotificationsScreen
import com.milevan.app.ui.tehillim.TehillimScreen

/**
 * Bodies with no captured state, held once so every use shares the same lambda instance.
 */
object ComposableSingletonsAppNavKt {
    // Destination that renders nothing
    internal val lambda_1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
    }
    /**
     * These screens take no arguments or callbacks, so the back stack entry is ignored.
     */
    internal val lambda_2: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
        TehillimScreen()
    }
    internal val lambda_3: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
        NotificationsScreen()
    }
}
