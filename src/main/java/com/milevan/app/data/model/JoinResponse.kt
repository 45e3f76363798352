/*
 * Join result: ok defaults to true; room id and error default to null.
 */
package com.milevan.app.data.model

data class JoinResponse(
    val ok: Boolean = true,
    val room_id: Int? = null,
    val error: String? = null
)
