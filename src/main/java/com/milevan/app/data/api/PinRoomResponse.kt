/*
 * Gson reply to adminPinRoom; absent fields keep these defaults.
 */
package com.milevan.app.data.api

data class PinRoomResponse(
    val ok: Boolean = true,
    val pinned: Boolean = false,
    val error: String? = null,
)
