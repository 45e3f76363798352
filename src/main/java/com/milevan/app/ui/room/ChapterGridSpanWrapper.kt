/*
 * Span function for the chapter grid. It turns the grid's item index into the chapter number from
 * items and passes that number to span.
 */
package com.milevan.app.ui.room

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ChapterGridSpanWrapper(
    private val span: (LazyGridItemSpanScope, Int) -> GridItemSpan,
    private val items: List<Int>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An itemIndex outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, itemIndex: Int): GridItemSpan =
        span(scope, items[itemIndex])
}
