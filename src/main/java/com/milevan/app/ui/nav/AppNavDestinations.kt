package com.milevan.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.milevan.app.ui.notifications.NotificationsScreen
import com.milevan.app.ui.tehillim.TehillimScreen

/**
 * Bodies with no captured state, held once so every use shares the same lambda instance.
 */
object AppNavDestinations {
    // Destination that renders nothing
    internal val start: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
    }
    /**
     * These screens take no arguments or callbacks, so the back stack entry is ignored.
     */
    internal val tehillim: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
        TehillimScreen()
    }
    internal val notifications: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
        NotificationsScreen()
    }
}
