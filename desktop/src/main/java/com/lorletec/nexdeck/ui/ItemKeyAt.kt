/*
 * Turns a per-item key function into an index-based lookup.
 */
package com.lorletec.nexdeck.ui

/** Chave do item na posição `index` da lista. */
internal class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
