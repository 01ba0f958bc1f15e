/*
 * Turns a per-item content-type function into an index-based lookup over items, which may return
 * null.
 */
package com.lorletec.nexdeck.ui

/** Tipo de conteúdo do item na posição `index` da lista. */
internal class ItemContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
