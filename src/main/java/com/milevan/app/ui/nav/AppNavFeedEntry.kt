/*
 * Shows the feed at its destination, wiring room taps and the create action to navigate calls on
 * the same controller.
 */
package com.milevan.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.milevan.app.ui.feed.FeedScreen

@Composable
internal fun AnimatedContentScope.AppNavFeedEntry(
    nav: NavHostController,
    entry: NavBackStackEntry
) {
    // Remembered per nav, so FeedScreen receives an identical callback across recompositions.
    val openRoom = remember(nav) {
        { roomId: Int -> nav.navigate(Route.Room.build(roomId)) }
    }
    val createRoom = remember(nav) { { nav.navigate(Route.CreateRoom.path) } }
    FeedScreen(
        openRoom,
        createRoom
    )
}
