/*
 * Runs the display name save on the IO dispatcher and reports the outcome through a snackbar. On
 * ok it marks success and stores an updated user copy. A failed result shows the server error, and
 * a thrown exception shows a network message.
 */
package com.milevan.app.ui.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.milevan.app.data.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveProfile(
    u: User,
    trimmed: String,
    snackbar: SnackbarHostState,
    success: MutableState<Boolean>,
    user: MutableState<User?>,
    saving: MutableState<Boolean>,
) {
    try {
        val res = withContext(Dispatchers.IO) { saveDisplayName(trimmed) }
        if (res.ok) {
            success.value = true
            // copy keeps every other field of u and changes only display_name.
            user.value = u.copy(display_name = trimmed)
            snackbar.showSnackbar("השם עודכן")
        } else {
            snackbar.showSnackbar("שגיאה: ${res.error.orEmpty()}")
        }
    } catch (e: Exception) {
        snackbar.showSnackbar("שגיאת רשת")
    } finally {
        // Clearing saving in finally runs on success, error and exception alike.
        saving.value = false
    }
}
