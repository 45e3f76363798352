/*
 * Shows the login screen. On success it sets the shared loggedIn flag to true instead of
 * navigating, while the register action pushes the registration route.
 */
package com.milevan.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.milevan.app.ui.auth.LoginScreen

@Composable
internal fun AnimatedContentScope.AppNavLoginEntry(
    nav: NavHostController,
    loggedIn: MutableState<Boolean>,
    entry: NavBackStackEntry
) {
    // Because remember has no key, the lambda from first composition is kept and writes to the
    // loggedIn instance it captured then.
    val onLoginSuccess = remember { { loggedIn.value = true } }
    val onRegister = remember(nav) { { nav.navigate(Route.Register.path) } }
    LoginScreen(onLoginSuccess, onRegister)
}
