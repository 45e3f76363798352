/*
 * Holds a user id, a name and a done flag, plus two integers.
 */
package com.milevan.app.data.model

data class Assignment(
    val t: Int,
    val c: Int,
    val uid: Int,
    val name: String,
    val done: Boolean
)
