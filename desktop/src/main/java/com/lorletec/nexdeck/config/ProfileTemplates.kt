/*
 * Turns a ProfileTemplate into a ready Profile whose buttons carry the ClientMessage sent when
 * pressed. build calls newId once for the profile and once per button through mkButton, so every
 * call yields new ids even for the same template. Each template uses GridSize(3, 4), and its
 * buttons sit in rows 0–2 and columns 0–3. Templates differ only in how many cells they fill and
 * with which media keys, hotkeys or URL.
 */
package com.lorletec.nexdeck.config

import com.lorletec.nexdeck.ButtonConfig
import com.lorletec.nexdeck.ClientMessage
import com.lorletec.nexdeck.GridSize
import com.lorletec.nexdeck.Profile

/**
 * The name is passed through unchanged, and the when covers every enum entry, so adding a template
 * forces a new branch here.
 */
fun ProfileTemplate.build(name: String): Profile {
    val id = newId()
    return when (this) {
        // No button list is passed, so the profile gets whatever Profile defaults to for buttons.
        ProfileTemplate.Empty -> Profile(id, name, GridSize(3, 4))

        // Seven buttons fill row 0 and columns 0–2 of row 1, leaving row 1 column 3 and all of row
        // 2 empty; each action is a MediaKey name.
        ProfileTemplate.Media -> Profile(
            id, name, GridSize(3, 4),
            listOf(
                mkButton(0, 0, "Prev",   "#607D8B", ClientMessage.MediaKey("prev")),
                mkButton(0, 1, "Play",   "#4CAF50", ClientMessage.MediaKey("play")),
                mkButton(0, 2, "Next",   "#607D8B", ClientMessage.MediaKey("next")),
                mkButton(0, 3, "Mute",   "#F44336", ClientMessage.MediaKey("mute")),
                mkButton(1, 0, "Vol -",  "#3F51B5", ClientMessage.MediaKey("volumedown")),
                mkButton(1, 1, "Vol +",  "#3F51B5", ClientMessage.MediaKey("volumeup")),
                mkButton(1, 2, "Stop",   "#795548", ClientMessage.MediaKey("stop"))
            )
        )

        // Eight hotkey buttons fill rows 0 and 1, and Redo sends the three-key combo ctrl+shift+z.
        // Esc is a single-key list.
        ProfileTemplate.System -> Profile(
            id, name, GridSize(3, 4),
            listOf(
                mkButton(0, 0, "Copy",     "#3F51B5", ClientMessage.Hotkey(listOf("ctrl","c"))),
                mkButton(0, 1, "Paste",    "#3F51B5", ClientMessage.Hotkey(listOf("ctrl","v"))),
                mkButton(0, 2, "Cut",      "#3F51B5", ClientMessage.Hotkey(listOf("ctrl","x"))),
                mkButton(0, 3, "Undo",     "#9C27B0", ClientMessage.Hotkey(listOf("ctrl","z"))),
                mkButton(1, 0, "Redo",     "#9C27B0", ClientMessage.Hotkey(listOf("ctrl","shift","z"))),
                mkButton(1, 1, "Save",     "#4CAF50", ClientMessage.Hotkey(listOf("ctrl","s"))),
                mkButton(1, 2, "Find",     "#FF9800", ClientMessage.Hotkey(listOf("ctrl","f"))),
                mkButton(1, 3, "Esc",      "#F44336", ClientMessage.Hotkey(listOf("esc")))
            )
        )

        // This is the only template that fills all 12 cells, and its Navegador button sends
        // OpenUrl instead of a key combo.
        ProfileTemplate.Essential -> Profile(
            id, name, GridSize(3, 4),
            listOf(
                // Row 0: Media volume
                mkButton(0, 0, "Vol -", "#3F51B5", ClientMessage.MediaKey("volumedown")),
                mkButton(0, 1, "Mute",  "#E53935", ClientMessage.MediaKey("mute")),
                mkButton(0, 2, "Vol +", "#3F51B5", ClientMessage.MediaKey("volumeup")),
                mkButton(0, 3, "Play",  "#43A047", ClientMessage.MediaKey("play")),
                // Row 1: Productivity
                mkButton(1, 0, "Copiar",  "#3949AB", ClientMessage.Hotkey(listOf("ctrl","c"))),
                mkButton(1, 1, "Colar",   "#3949AB", ClientMessage.Hotkey(listOf("ctrl","v"))),
                mkButton(1, 2, "Desfazer","#7E57C2", ClientMessage.Hotkey(listOf("ctrl","z"))),
                mkButton(1, 3, "Refazer", "#7E57C2", ClientMessage.Hotkey(listOf("ctrl","shift","z"))),
                // Row 2: System shortcuts
                mkButton(2, 0, "Salvar",    "#4CAF50", ClientMessage.Hotkey(listOf("ctrl","s"))),
                mkButton(2, 1, "Alt+Tab",   "#7E57C2", ClientMessage.Hotkey(listOf("alt","tab"))),
                mkButton(2, 2, "Navegador", "#039BE5", ClientMessage.OpenUrl("https://google.com")),
                mkButton(2, 3, "Terminal",  "#37474F", ClientMessage.Hotkey(listOf("ctrl","alt","t")))
            )
        )

        // Eleven buttons leave row 2 column 3 empty. Every action is a Hotkey, mostly ctrl+shift
        // plus a letter, and scenes use ctrl plus a digit.
        ProfileTemplate.Streamer -> Profile(
            id, name, GridSize(3, 4),
            listOf(
                mkButton(0, 0, "Stream ON",   "#E53935", ClientMessage.Hotkey(listOf("ctrl","shift","s"))),
                mkButton(0, 1, "Gravar",      "#C62828", ClientMessage.Hotkey(listOf("ctrl","shift","r"))),
                mkButton(0, 2, "Marker",      "#FB8C00", ClientMessage.Hotkey(listOf("ctrl","shift","m"))),
                mkButton(0, 3, "BRB",         "#FDD835", ClientMessage.Hotkey(listOf("ctrl","shift","b"))),
                mkButton(1, 0, "Cena 1",      "#1E88E5", ClientMessage.Hotkey(listOf("ctrl","1"))),
                mkButton(1, 1, "Cena 2",      "#3949AB", ClientMessage.Hotkey(listOf("ctrl","2"))),
                mkButton(1, 2, "Cena 3",      "#5E35B1", ClientMessage.Hotkey(listOf("ctrl","3"))),
                mkButton(1, 3, "Mute Mic",    "#E53935", ClientMessage.Hotkey(listOf("ctrl","shift","a"))),
                mkButton(2, 0, "Mute Disc",   "#3949AB", ClientMessage.Hotkey(listOf("ctrl","shift","d"))),
                mkButton(2, 1, "Deafen",      "#7E57C2", ClientMessage.Hotkey(listOf("ctrl","shift","f"))),
                mkButton(2, 2, "Salvar Clip", "#43A047", ClientMessage.Hotkey(listOf("ctrl","shift","k")))
            )
        )
    }
}

/**
 * Builds ButtonConfig positionally: a fresh newId, the cell, the label, null in the slot between
 * label and color, the hex color, then the action.
 */
private fun mkButton(row: Int, col: Int, label: String, color: String, action: ClientMessage) =
    ButtonConfig(newId(), row, col, label, null, color, action)
