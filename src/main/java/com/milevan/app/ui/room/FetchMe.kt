/*
 * Suspending fetch of MeResponse from ApiClient's service; errors reach the caller.
 */
package com.milevan.app.ui.room

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.MeResponse

internal suspend fun fetchMe(): MeResponse =
    ApiClient.service.me()
