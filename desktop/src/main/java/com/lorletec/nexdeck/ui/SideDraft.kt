/*
 * Holds observable Compose state for one side of a button: loadFrom fills it, and toButton builds
 * a ButtonConfig at a given grid position.
 */
package com.lorletec.nexdeck.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorletec.nexdeck.ButtonConfig
import com.lorletec.nexdeck.ClientMessage

/** Rascunho de um lado de um botão (nome, cor e ação). */
internal class SideDraft {
    var label by mutableStateOf("")
    var colorHex by mutableStateOf("#3F51B5")
    val action = ActionDraft()

    fun loadFrom(label: String, color: String?, action: ClientMessage?) {
        this.label = label
        // A missing color resets to the same default a new draft uses.
        this.colorHex = color ?: "#3F51B5"
        this.action.loadFrom(action)
    }

    fun toButton(id: String, row: Int, col: Int): ButtonConfig = ButtonConfig(
        id = id, row = row, col = col,
        label = label, colorHex = colorHex.ifBlank { null },
        action = action.toMessage(),
    )

    fun validate(): String? = action.validate()
}
