/*
 * Returns composable content for room creation, sending a created room's id to its room route,
 * back to a pop, and a memorial request to the memorial creation route.
 */
package com.milevan.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.milevan.app.ui.room.CreateRoomScreen

fun appNavCreateRoomRoute(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { _ ->
        val onRoomCreated = remember(nav) { { id: Int ->
            nav.navigate(Route.Room.build(id)) { popUpTo(Route.Feed.path) }
        } }
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onCreateMemorial = remember(nav) { { nav.navigate(Route.CreateMemorial.path) } }
        CreateRoomScreen(
            onRoomCreated = onRoomCreated,
            onBack = onBack,
            onCreateMemorial = onCreateMemorial
        )
    }
}
