package com.milevan.app.ui.room

/** אופן התצוגה: לפי פרקים או לפי ימים. */
enum class ViewMode { Chapters, Days }
