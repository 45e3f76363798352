/*
 * Sends only the display_name field to the profile update call, passing the stored CSRF token, or
 * an empty string when none is set.
 */
package com.milevan.app.ui.profile

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.GenericOk

internal suspend fun saveDisplayName(trimmed: String): GenericOk =
    ApiClient.service.updateProfile(ApiClient.csrf.orEmpty(), mapOf("display_name" to trimmed))
