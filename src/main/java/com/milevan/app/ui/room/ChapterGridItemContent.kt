/*
 * Draws one chapter tile in a lazy grid. It maps the grid position to a chapter number. It then
 * takes that chapter's status and taker name from the shared assignments map, keyed by the pair
 * (tIndex, chapter). Clicking the tile records the chapter in actionChapter.
 */
package com.milevan.app.ui.room

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.milevan.app.data.model.Assignment

private class ChapterGridItemContent(
    private val items: List<Int>,
    private val tIndex: MutableState<Int>,
    private val assignments: MutableState<Map<Pair<Int, Int>, Assignment>>,
    private val me: MutableState<Int?>,
    private val actionChapter: MutableState<Int?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val chapterNum = items[index]
        // Reading tIndex.value inside the composable makes this tile recompose when the selected
        // index changes.
        val status = chapterStatus(assignments, me, tIndex.value, chapterNum)
        // Null when no assignment exists for this pair, so the tile gets no taker name.
        val taker = assignments.value[tIndex.value to chapterNum]?.name
        ChapterTile(
            chapterNum,
            status,
            taker,
            remember(chapterNum) {
                {
                    actionChapter.value = chapterNum
                }
            },
        )
    }
}
