/*
 * Renders the dashboard at its destination and gives it two callbacks that push either the room
 * screen for a given id or the room-creation screen onto nav's back stack.
 */
package com.milevan.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.milevan.app.ui.feed.DashboardScreen

@Composable
internal fun AnimatedContentScope.AppNavDashboardEntry(
    nav: NavHostController,
    entry: NavBackStackEntry
) {
    // Keyed on nav, so recompositions reuse the same lambda object unless the controller changes.
    val openRoom = remember(nav) {
        { roomId: Int -> nav.navigate(Route.Room.build(roomId)) }
    }
    val createRoom = remember(nav) { { nav.navigate(Route.CreateRoom.path) } }
    DashboardScreen(
        openRoom,
        createRoom
    )
}
