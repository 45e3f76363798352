/*
 * Returns composable content that reads the room id from the back stack entry and passes it, with
 * a pop-back action, to RoomRouter.
 */
package com.milevan.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

fun appNavRoomRoute(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { entry ->
        val id = entry.arguments?.getString("id")?.toIntOrNull() ?: 0
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        RoomRouter(roomId = id, onBack = onBack)
    }
}
