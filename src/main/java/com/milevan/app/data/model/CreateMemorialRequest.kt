package com.milevan.app.data.model

// MARK: - Memorial Creation Models
data class CreateMemorialRequest(
    val deceased_name: String,
    val date_mode: String,
    val date_hebrew: String?,
    val date_gregorian: String?,
    val is_public: Boolean
)
