package com.milevan.app.ui.nav

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.MeResponse

/**
 * Errors from the request are not caught here, so callers must handle them.
 */
internal suspend fun checkSession(): MeResponse {
    return ApiClient.service.me()
}
