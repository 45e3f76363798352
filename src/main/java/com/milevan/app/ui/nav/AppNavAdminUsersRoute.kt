/*
 * Supplies the composable content for the admin users destination, wiring the screen's back action
 * to pop the controller's back stack.
 */
package com.milevan.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.milevan.app.ui.admin.AdminUsersScreen

fun appNavAdminUsersRoute(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { _ ->
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        AdminUsersScreen(onBack = onBack)
    }
}
