/*
 * Reports success through ok; room_id, join_code, share_url and error each default to null.
 */
package com.milevan.app.data.model

data class CreateMemorialResponse(
    val ok: Boolean,
    val room_id: Int? = null,
    val join_code: String? = null,
    val share_url: String? = null,
    val error: String? = null
)
