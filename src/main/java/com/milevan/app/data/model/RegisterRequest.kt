/*
 * Username, display name and password are required; invite code defaults to null.
 */
package com.milevan.app.data.model

data class RegisterRequest(
    val username: String,
    val display_name: String,
    val password: String,
    val invite_code: String? = null,
)
