/*
 * Function object that gives a chapter's status. It reads tIndex at each call, so lookups follow
 * the current index, not the one held at construction.
 */
package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import com.milevan.app.data.model.Assignment

internal class ChapterStatusLookup(
    private val tIndex: MutableState<Int>,
    private val assignments: MutableState<Map<Pair<Int, Int>, Assignment>>,
    private val me: MutableState<Int?>,
) : (Int) -> ChapStatus {
    override fun invoke(chapterNumber: Int): ChapStatus =
        chapterStatus(assignments, me, tIndex.value, chapterNumber)
}
