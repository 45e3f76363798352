/*
 * Maps a grid position to its item, then returns contentType for that item.
 */
package com.milevan.app.ui.room

private class SecondGridContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
