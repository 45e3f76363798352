/*
 * Shows the registration screen. A successful sign-up sets the shared loggedIn flag, and the back
 * action calls navigate to the login route, which adds an entry rather than popping the stack.
 */
package com.milevan.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.milevan.app.ui.auth.RegisterScreen

@Composable
internal fun AnimatedContentScope.AppNavRegisterEntry(
    nav: NavHostController,
    loggedIn: MutableState<Boolean>,
    entry: NavBackStackEntry
) {
    val onLoginSuccess = remember { { loggedIn.value = true } }
    val onBackToLogin = remember(nav) { { nav.navigate(Route.Login.path) } }
    RegisterScreen(onLoginSuccess, onBackToLogin)
}
