package com.milevan.app.ui.memorial

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.TehillimChapterResponse

/** Fetch Psalm 119. */
suspend fun fetchTehillimChapter(): TehillimChapterResponse =
    ApiClient.service.tehillimChapter(119)
