/*
 * Every field is nullable, so readers must handle absent taken, conflicts, joined or error values.
 */
package com.milevan.app.data.model

data class TakeResponse(
    val taken: List<Int>?,
    val conflicts: List<Int>?,
    val joined: Boolean?,
    val error: String? = null
)
