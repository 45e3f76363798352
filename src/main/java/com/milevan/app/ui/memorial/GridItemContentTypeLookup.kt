package com.milevan.app.ui.memorial

/** Maps a grid index to the content type of the item at that index. */
private class GridItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * A null content type is passed on unchanged.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
