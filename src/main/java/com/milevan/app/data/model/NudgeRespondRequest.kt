/*
 * Pairs a notification id with an action string; neither may be null.
 */
package com.milevan.app.data.model

data class NudgeRespondRequest(
    val notif_id: Int,
    val action: String,
)
