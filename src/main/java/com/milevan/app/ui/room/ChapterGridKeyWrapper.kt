/*
 * Maps a grid position to its chapter number, then returns key for that chapter.
 */
package com.milevan.app.ui.room

private class ChapterGridKeyWrapper(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(items[it])
}
