package com.milevan.app.ui.notifications

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.NudgeRespondRequest
import com.milevan.app.data.model.NudgeRespondResponse

/* ── Send the answer to a reminder through the API ───────────── */
internal suspend fun requestNudgeResponse(notifId: Int, action: String): NudgeRespondResponse =
    ApiClient.service.respondNotification(ApiClient.csrf ?: "", NudgeRespondRequest(notifId, action))
