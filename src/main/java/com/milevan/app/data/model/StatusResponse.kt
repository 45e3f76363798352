/*
 * Holds taken, done and total counts together with a list of Assignment entries.
 */
package com.milevan.app.data.model

data class StatusResponse(
    val taken: Int,
    val done: Int,
    val total: Int,
    val assignments: List<Assignment>,
    val me: Int
)
