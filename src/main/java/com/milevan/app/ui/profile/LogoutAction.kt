package com.milevan.app.ui.profile

import com.milevan.app.data.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun performLogout(onLogout: () -> Unit) {
    // A failed server logout still clears the local session
    try {
        withContext(Dispatchers.IO) {
            ApiClient.service.logout()
        }
    } catch (_: Exception) {
    }
    // Cleared only after the server call, so the logout request still carries the session cookie.
    ApiClient.sessionCookieJar.clear()
    ApiClient.csrf = null
    onLogout()
}
