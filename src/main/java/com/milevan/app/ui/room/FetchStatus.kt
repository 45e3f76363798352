package com.milevan.app.ui.room

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.StatusResponse

/** Reads the status of the given room. */
internal suspend fun fetchStatus(roomId: Int): StatusResponse =
    ApiClient.service.status(roomId)
