/*
 * Key function that returns null for any item, so no key is supplied.
 */
package com.milevan.app.ui.room

private object SecondGridDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
