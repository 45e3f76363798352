/*
 * Suspends on the shared API service's me call and returns its MeResponse unchanged.
 */
package com.milevan.app.ui.profile

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.MeResponse

internal suspend fun loadMe(): MeResponse = ApiClient.service.me()
