package com.milevan.app.data.model

data class LoginRequest(
    val username: String,
    val password: String,
)
