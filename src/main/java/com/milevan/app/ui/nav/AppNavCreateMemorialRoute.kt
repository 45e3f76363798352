/*
 * Object whose invoke returns composable content for memorial creation: a new memorial's room id
 * opens that room's route, and back pops the stack.
 */
package com.milevan.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.milevan.app.ui.memorial.CreateMemorialScreen

object AppNavCreateMemorialRoute {
    operator fun invoke(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
        return { _ ->
            val onMemorialCreated = remember(navController) { { roomId: Int ->
                navController.navigate(Route.Room.build(roomId)) { popUpTo(Route.Feed.path) }
            } }
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            CreateMemorialScreen(onMemorialCreated = onMemorialCreated, onBack = onBack)
        }
    }
}
