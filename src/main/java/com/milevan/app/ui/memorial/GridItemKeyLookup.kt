package com.milevan.app.ui.memorial

/** Maps a grid index to the key of the item at that index. */
private class GridItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    /**
     * index must lie within items, and key must return a non-null value.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
