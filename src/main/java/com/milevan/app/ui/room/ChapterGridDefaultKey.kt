/*
 * Key function that returns null for every chapter number, so no key is supplied.
 */
package com.milevan.app.ui.room

private object ChapterGridDefaultKey : (Int) -> Int? {
    override fun invoke(it: Int): Int? = null
}
