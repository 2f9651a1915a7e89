/*
 * Maps a list index to its item's key by applying key to items[index].
 */
package com.example.ui.screens

class ItemKeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside the list's bounds throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
