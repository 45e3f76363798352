/*
 * Wraps a list of AdminUser records and a total, which defaults to zero.
 */
package com.milevan.app.data.model

data class AdminUsersResponse(
    val users: List<AdminUser>,
    val total: Int = 0,
)
