package com.milevan.app.data.model

// MARK: - Auth / User
data class AuthResponse(
    val ok: Boolean,
    val user: User?,
    val csrf: String,
    val joined_room: Int? = null,
    val error: String? = null
)
