package com.milevan.app.ui.memorial

/** Default grid item key: no key. */
private object GridItemKeyDefault : (Any?) -> Nothing? {

    /**
     * Always null, whatever the item, so no item gets its own key.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
