/*
 * Loads one room's status from the API service by its id.
 */
package com.milevan.app.ui.memorial

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.StatusResponse

suspend fun fetchStatus(roomId: Int): StatusResponse = ApiClient.service.status(roomId)
