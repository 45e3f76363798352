/*
 * Maps a grid position to its chapter number, then returns contentType for that chapter.
 */
package com.milevan.app.ui.room

private class ChapterGridContentTypeWrapper(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
