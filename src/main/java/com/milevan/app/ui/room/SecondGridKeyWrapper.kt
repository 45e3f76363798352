/*
 * Maps a grid position to its item, then returns key for that item.
 */
package com.milevan.app.ui.room

private class SecondGridKeyWrapper(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(items[it])
}
