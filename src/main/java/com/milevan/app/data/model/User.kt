/*
 * Describes an account with guest and admin flags, where is_admin defaults to false when omitted.
 */
package com.milevan.app.data.model

data class User(
    val id: Int,
    val username: String,
    val display_name: String,
    val is_guest: Boolean,
    val is_admin: Boolean = false
)
