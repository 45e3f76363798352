package com.milevan.app.ui.nav

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.MeResponse

/**
 * Same request as checkSession, and failures likewise reach the caller.
 */
internal suspend fun refreshSession(): MeResponse {
    return ApiClient.service.me()
}
