package com.milevan.app.ui.nav

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.JoinResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val tabs = listOf(
    Triple(Route.Feed, "חדרים", Icons.Filled.Home),
    Triple(Route.Tehillim, "תהילים", Icons.AutoMirrored.Filled.MenuBook),
    Triple(Route.Notifications, "התראות", Icons.Filled.Notifications),
    Triple(Route.Profile, "פרופיל", Icons.Filled.Person),
)

/**
 * The app's navigation. Starts on an empty destination while the session is checked, then opens
 * the feed (logged in) or login. A pending invite code is joined once logged in, and its room opens.
 */
@Composable
fun AppNav(pendingInviteCode: String?, onPendingInviteConsumed: () -> Unit) {
    val nav = rememberNavController()
    val loggedIn = remember { mutableStateOf(false) }
    var checked by remember { mutableStateOf(false) }
    var unread by remember { mutableStateOf(0) }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val route = nav.currentBackStackEntryAsState().value?.destination?.route

    LaunchedEffect(Unit) {
        try {
            val me = withContext(Dispatchers.IO) { checkSession() }
            ApiClient.csrf = me.csrf
            loggedIn.value = me.user != null
        } catch (_: Exception) { /* no answer: treated as logged out */ }
        checked = true
    }
    // Logged in (at start or by login/register) → the feed; logged out → login, unless already there.
    // A back stack restored after a recreation keeps its screen. Waits for the NavHost's graph too
    // (route is null until it is set).
    LaunchedEffect(checked, loggedIn.value, route != null) {
        if (!checked || route == null) return@LaunchedEffect
        if (loggedIn.value) {
            if (nav.currentDestination?.route in listOf(Route.Start.path, Route.Login.path, Route.Register.path)) nav.navigate(Route.Feed.path) { popUpTo(0) }
            try {
                val me = withContext(Dispatchers.IO) { refreshSession() }
                ApiClient.csrf = me.csrf
                unread = me.unread_notifications
            } catch (_: Exception) { }
        } else if (nav.currentDestination?.route.let { it != Route.Login.path && it != Route.Register.path }) {
            nav.navigate(Route.Login.path) { popUpTo(0) }
        }
    }
    LaunchedEffect(loggedIn.value, route) {
        if (loggedIn.value) try {
            unread = withContext(Dispatchers.IO) { fetchNotificationCount() }.unread
        } catch (_: Exception) { }
    }
    // Consumed only after navigating: consuming clears the key and cancels this effect. Waits for
    // the graph as the effect above does, so that its move to the feed comes first.
    LaunchedEffect(pendingInviteCode, checked, loggedIn.value, route != null) {
        val code = pendingInviteCode ?: return@LaunchedEffect
        if (!checked || !loggedIn.value || route == null) return@LaunchedEffect
        val r = try {
            withContext(Dispatchers.IO) { joinRoomByCode(code) }
        } catch (e: Exception) {
            JoinResponse(ok = false, error = "שגיאת רשת")
        }
        // Navigation belongs on the main thread, wherever the join resumed.
        withContext(Dispatchers.Main) {
            if (r.ok && r.room_id != null) nav.navigate(Route.Room.build(r.room_id))
            else scope.launch { snack.showSnackbar(r.error ?: "קוד החדר אינו תקין") }
            onPendingInviteConsumed()
        }
    }

    Scaffold(
        bottomBar = {
            if (loggedIn.value) NavigationBar {
                tabs.forEach { (tab, label, icon) ->
                    NavigationBarItem(
                        selected = route == tab.path,
                        onClick = { nav.navigate(tab.path) { popUpTo(Route.Feed.path); launchSingleTop = true } },
                        icon = {
                            if (tab == Route.Notifications && unread > 0) BadgedBox({ Badge { Text("$unread") } }) { Icon(icon, null) }
                            else Icon(icon, null)
                        },
                        label = { Text(label) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        NavHost(nav, Route.Start.path, Modifier.padding(pad).consumeWindowInsets(pad)) {
            composable(Route.Start.path, content = AppNavDestinations.start)
            composable(Route.Login.path) { AppNavLoginEntry(nav, loggedIn, it) }
            composable(Route.Register.path) { AppNavRegisterEntry(nav, loggedIn, it) }
            composable(Route.Feed.path) { AppNavFeedEntry(nav, it) }
            composable(Route.CreateRoom.path, content = appNavCreateRoomRoute(nav))
            composable(Route.CreateMemorial.path, content = AppNavCreateMemorialRoute(nav))
            composable(Route.Room.path, content = appNavRoomRoute(nav))
            composable(Route.Tehillim.path, content = AppNavDestinations.tehillim)
            composable(Route.Notifications.path, content = AppNavDestinations.notifications)
            composable(Route.Profile.path, content = appNavProfileRoute(nav, loggedIn))
            composable(Route.Admin.path, content = appNavAdminUsersRoute(nav))
        }
    }
}
