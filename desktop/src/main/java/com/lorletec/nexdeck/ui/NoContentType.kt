/*
 * Supplies a content-type function that ignores its argument and returns null.
 */
package com.lorletec.nexdeck.ui

/** Tipo de conteúdo padrão dos itens: nenhum. */
internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
