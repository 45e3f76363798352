/*
 * Runs a memorial-creation request on the IO dispatcher and reports the outcome through Compose
 * state. A returned room id goes to onCreated, while a failed response or any exception sets
 * errorState, and saving is cleared either way.
 */
package com.milevan.app.ui.memorial

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal enum class DateMode {
    Hebrew,
    Gregorian,
    None
}

internal suspend fun saveMemorial(
    onCreated: (Int) -> Unit,
    name: String,
    dateMode: MutableState<DateMode>,
    dateHebrew: MutableState<String>,
    dateGreg: MutableState<String>,
    isPublic: MutableState<Boolean>,
    errorState: MutableState<String>,
    saving: MutableState<Boolean>
) {
    try {
        val resp = withContext(Dispatchers.IO) {
            requestMemorial(
                name = name,
                dateModeState = dateMode,
                dateHebrewState = dateHebrew,
                dateGregState = dateGreg,
                isPublicState = isPublic
            )
        }
        // Success needs both ok and a non-null room_id, so an ok response without an id still
        // counts as an error.
        if (resp.ok && resp.room_id != null) {
            onCreated(resp.room_id)
        } else {
            // A missing error detail leaves only the fixed prefix.
            errorState.value = "\u05e9\u05d2\u05d9\u05d0\u05d4 \u05d1\u05d9\u05e6\u05d9\u05e8\u05d4: " + (resp.error ?: "")
        }
    } catch (_: Exception) {
        errorState.value = "\u05e9\u05d2\u05d9\u05d0\u05ea \u05e8\u05e9\u05ea"
    } finally {
        // Runs on success, error and exception alike.
        saving.value = false
    }
}
