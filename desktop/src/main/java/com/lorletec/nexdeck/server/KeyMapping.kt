/*
 * Turns a key name into an AWT virtual key code. resolve lowercases and trims the name, then maps
 * single letters and digits arithmetically. Otherwise it checks the media table and then the
 * general table, and throws for anything else. The OS checks run once, when the object is first
 * initialized. They decide the code behind the meta aliases and whether the media table has any
 * entries, so on non-Windows hosts media names fall through and fail.
 */
package com.lorletec.nexdeck.server

import java.awt.event.KeyEvent

/**
 * Mapeia nomes de tecla genéricos (em minúsculas, estilo web) para códigos
 * `KeyEvent.VK_*`, escolhendo conjuntos compatíveis com o sistema operacional
 * atual (Windows/macOS/Linux). Teclas multimídia ficam restritas a Windows.
 */
object KeyMapping {

    /**
     * os.name is read once at initialization, and lowercasing makes the substring checks
     * case-insensitive.
     */
    private val os: String = System.getProperty("os.name").lowercase()
    private val isWindows = os.contains("win")
    private val isMac = os.contains("mac")

    /** Tecla "meta" (Win/Super) conforme o SO. */
    private val metaKey: Int = when {
        // Only macOS gets VK_META here; every other host, Linux included, gets the same raw code
        // as Windows.
        isWindows -> 0x5B // VK_LWIN
        isMac -> KeyEvent.VK_META
        else -> 0x5B
    }

    /**
     * Teclas multimídia. Mapeadas para VK bruto do Windows (VK_MEDIA_*).
     */
    private val mediaKeys: Map<String, Int> = if (isWindows) buildMap {
        put("play", 0xB3)      // VK_MEDIA_PLAY_PAUSE
        put("pause", 0xB3)     // mesmo VK (toggle)
        put("stop", 0xB2)      // VK_MEDIA_STOP
        put("next", 0xB0)      // VK_MEDIA_NEXT_TRACK
        put("prev", 0xB1)      // VK_MEDIA_PREV_TRACK
        put("mute", 0xAD)      // VK_VOLUME_MUTE
        put("volumeup", 0xAF)  // VK_VOLUME_UP
        put("volumedown", 0xAE) // VK_VOLUME_DOWN
    } else emptyMap() // Multimídia: apenas Windows.

    private val normalKeys: Map<String, Int> = buildMap {
        // Modificadores
        put("ctrl", KeyEvent.VK_CONTROL)
        put("control", KeyEvent.VK_CONTROL)
        put("shift", KeyEvent.VK_SHIFT)
        put("alt", KeyEvent.VK_ALT)
        put("altgr", KeyEvent.VK_ALT_GRAPH)
        // "meta" is VK_META on every OS, while the aliases below follow metaKey, so on Windows
        // "meta" and "win" resolve to different codes.
        put("meta", KeyEvent.VK_META)
        put("win", metaKey)
        put("super", metaKey)
        put("cmd", metaKey)
        put("command", metaKey)
        // Navegação / especiais
        put("enter", KeyEvent.VK_ENTER)
        put("return", KeyEvent.VK_ENTER)
        put("esc", KeyEvent.VK_ESCAPE)
        put("escape", KeyEvent.VK_ESCAPE)
        put("tab", KeyEvent.VK_TAB)
        put("space", KeyEvent.VK_SPACE)
        put("backspace", KeyEvent.VK_BACK_SPACE)
        put("delete", KeyEvent.VK_DELETE)
        put("del", KeyEvent.VK_DELETE)
        put("insert", KeyEvent.VK_INSERT)
        put("up", KeyEvent.VK_UP)
        put("down", KeyEvent.VK_DOWN)
        put("left", KeyEvent.VK_LEFT)
        put("right", KeyEvent.VK_RIGHT)
        put("home", KeyEvent.VK_HOME)
        put("end", KeyEvent.VK_END)
        put("pageup", KeyEvent.VK_PAGE_UP)
        put("pagedown", KeyEvent.VK_PAGE_DOWN)
        // F1..F12 via loop para não repetir
        for (i in 1..12) put("f$i", KeyEvent.VK_F1 + i - 1)
    }

    /** Resolve um nome de tecla para o código `KeyEvent.VK_*`. Falha rápido se desconhecida. */
    fun resolve(name: String): Int {
        val key = name.lowercase().trim()
        // Letras A..Z e dígitos 0..9 têm mapeamento direto.
        if (key.length == 1 && key[0] in 'a'..'z') return KeyEvent.VK_A + (key[0] - 'a')
        if (key.length == 1 && key[0] in '0'..'9') return KeyEvent.VK_0 + (key[0] - '0')

        mediaKeys[key]?.let { return it }
        normalKeys[key]?.let { return it }
        // Blank input also ends here, since trimming leaves length 0; the message quotes the name
        // as passed, before lowercasing.
        throw IllegalArgumentException("Tecla desconhecida: '$name'")
    }
}
