/*
 * Builds a create-memorial request from the form's state holders and sends it through the shared
 * ApiClient service. It suspends until the server responds. The DateMode is mapped to its
 * lowercase string for the request, and both date fields are passed along whatever the chosen
 * mode.
 */
package com.milevan.app.ui.memorial

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.CreateMemorialRequest
import com.milevan.app.data.model.CreateMemorialResponse

internal suspend fun requestMemorial(
    name: String,
    dateModeState: MutableState<DateMode>,
    dateHebrewState: MutableState<String>,
    dateGregState: MutableState<String>,
    isPublicState: MutableState<Boolean>,
): CreateMemorialResponse {
    val mode by dateModeState
    val dateMode = when (mode) {
        DateMode.Hebrew -> "hebrew"
        DateMode.Gregorian -> "gregorian"
        DateMode.None -> "none"
    }
    val dateHebrew by dateHebrewState
    val dateGreg by dateGregState
    val isPublic by isPublicState
    // Blank dates are sent as null.
    val request = CreateMemorialRequest(
        deceased_name = name,
        date_mode = dateMode,
        date_hebrew = dateHebrew.ifBlank { null },
        date_gregorian = dateGreg.ifBlank { null },
        is_public = isPublic,
    )
    // If no CSRF token is stored, an empty string is passed in its place.
    return ApiClient.service.createMemorialRoom(ApiClient.csrf ?: "", request)
}
