/*
 * Returns composable content for the profile screen, which can sign out through the shared
 * loggedIn state or open the admin route.
 */
package com.milevan.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.milevan.app.ui.profile.ProfileScreen

fun appNavProfileRoute(nav: NavHostController, loggedIn: MutableState<Boolean>): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { _ ->
        val onLogout = remember(nav) { {
            // The shared flag is set to false before navigating, so anything reading loggedIn sees
            // the signed-out state.
            loggedIn.value = false
            // Go to login and clear the whole back stack
            nav.navigate(Route.Login.path) { popUpTo(0) }
        } }
        val onAdmin = remember(nav) { { nav.navigate(Route.Admin.path) } }
        ProfileScreen(onLogout = onLogout, onAdminClick = onAdmin)
    }
}
