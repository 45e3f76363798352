/*
 * When unset, the defaults read as ok, nothing applied, room open and no error.
 */
package com.milevan.app.data.model

data class NudgeRespondResponse(
    val ok: Boolean = true,
    val action_applied: Boolean = false,
    val room_open: Boolean = true,
    val error: String? = null,
)
