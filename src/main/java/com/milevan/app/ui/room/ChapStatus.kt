package com.milevan.app.ui.room

/** סטטוס של פרק. */
enum class ChapStatus { Free, Taken, Mine, Done }
