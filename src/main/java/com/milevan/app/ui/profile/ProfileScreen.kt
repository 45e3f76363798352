/*
 * Shows the signed-in user's profile. It loads the current user once, stores the returned csrf
 * token in ApiClient, and then shows the name, an edit section, an admin entry for admins and a
 * logout section. The remembered states are shared with ProfileEditContent, which also receives
 * user and so can replace the user shown. Until a user is loaded, the screen shows either the load
 * error or a spinner.
 */
package com.milevan.app.ui.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProfileScreen(onLogout: () -> Unit, onAdminClick: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val user = remember { mutableStateOf<User?>(null) }
    val displayName = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val success = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        try {
            val me = withContext(Dispatchers.IO) { loadMe() }
            // The csrf from this response replaces the one held in ApiClient, so later requests
            // that read ApiClient.csrf use it.
            ApiClient.csrf = me.csrf
            user.value = me.user
            // The edit field starts from the loaded display name, or empty when the response
            // carries no user.
            displayName.value = me.user?.display_name.orEmpty()
        } catch (e: Exception) {
            error.value = "שגיאת רשת"
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("פרופיל") }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        val u = user.value
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
            when {
                // A loaded user takes priority over an error, so the profile shows even while
                // error is set.
                u != null -> {
                    Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp)) {
                        Text(u.display_name, style = MaterialTheme.typography.headlineSmall)
                        Text("@${u.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    ProfileEditContent(u, scope, displayName, saving, success, snackbar, user)
                    // Only admins see the button that leads to onAdminClick.
                    if (u.is_admin) {
                        OutlinedButton(onClick = onAdminClick, modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth()) {
                            Text("ניהול משתמשים")
                        }
                    }
                    // onLogout navigates, so it runs on the main thread.
                    ProfileLogoutSection(scope) { scope.launch(Dispatchers.Main) { performLogout(onLogout) } }
                }
                // Reached only while no user is loaded; with no error either, the spinner below
                // shows.
                error.value != null -> Text(error.value!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(20.dp))
                else -> Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
        }
    }
}
