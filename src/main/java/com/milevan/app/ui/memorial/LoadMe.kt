/*
 * Calls the API's me endpoint directly, with no dispatcher switch or error handling.
 */
package com.milevan.app.ui.memorial

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.MeResponse

internal suspend fun loadMe(): MeResponse = ApiClient.service.me()
