/*
 * Resolves a key name to an integer key code by consulting three private lookup tables: named
 * aliases, single letters and single digits. Many aliases share one code, so "win", "super" and
 * "cmd" all give the same value, and any name not found in the tables raises an error.
 */
package com.lorletec.nexdeck.server

/**
 * YdotoolKeymap — mapeia nomes de teclas amigáveis para códigos do kernel Linux
 * (`KEY_*` de `linux/input-event-codes.h`).
 *
 * Este objeto existe para validar/resolver nomes e produzir mensagens de erro claras.
 * Letras, números e nomes comuns estão cobertos.
 */
object YdotoolKeymap {

    // Teclas nomeadas
    private val named = mapOf(
        "ctrl" to 29, "control" to 29, "leftctrl" to 29, "rightctrl" to 97,
        "shift" to 42, "leftshift" to 42, "rightshift" to 54,
        "alt" to 56, "leftalt" to 56, "rightalt" to 100, "altgr" to 100,
        "super" to 125, "win" to 125, "meta" to 125, "cmd" to 125, "command" to 125, "leftmeta" to 125, "rightmeta" to 126,
        "esc" to 1, "escape" to 1,
        "enter" to 28, "return" to 28,
        "tab" to 15,
        "space" to 57, "spacebar" to 57,
        "backspace" to 14, "back" to 14,
        "delete" to 111, "del" to 111,
        "insert" to 110, "ins" to 110,
        "up" to 103, "down" to 108, "left" to 105, "right" to 106,
        "home" to 102, "end" to 107, "pageup" to 104, "pgup" to 104, "pagedown" to 109, "pgdn" to 109,
        "capslock" to 58, "numlock" to 69, "scrolllock" to 70,
        "minus" to 12, "equal" to 13, "leftbrace" to 26, "rightbrace" to 27,
        "semicolon" to 39, "apostrophe" to 40, "grave" to 41, "backslash" to 43,
        "comma" to 51, "dot" to 52, "slash" to 53,
        "f1" to 59, "f2" to 60, "f3" to 61, "f4" to 62, "f5" to 63, "f6" to 64,
        "f7" to 65, "f8" to 66, "f9" to 67, "f10" to 68, "f11" to 87, "f12" to 88,

        // Media / controle
        "play" to 164, "pause" to 164, "playpause" to 164, "stop" to 166,
        "next" to 163, "nexttrack" to 163, "prev" to 165, "previoustrack" to 165,
        "mute" to 113, "volumeup" to 115, "volup" to 115, "volumedown" to 114, "voldown" to 114,
        "power" to 116, "break" to 119, "pause_break" to 119
    )

    // Letras
    private val letters = mapOf(
        'a' to 30, 'b' to 48, 'c' to 46, 'd' to 32, 'e' to 18, 'f' to 33, 'g' to 34,
        'h' to 35, 'i' to 23, 'j' to 36, 'k' to 37, 'l' to 38, 'm' to 50, 'n' to 49,
        'o' to 24, 'p' to 25, 'q' to 16, 'r' to 19, 's' to 31, 't' to 20, 'u' to 22,
        'v' to 47, 'w' to 17, 'x' to 45, 'y' to 21, 'z' to 44
    )

    // Números
    private val digits = mapOf(
        '1' to 2, '2' to 3, '3' to 4, '4' to 5, '5' to 6,
        '6' to 7, '7' to 8, '8' to 9, '9' to 10, '0' to 11
    )

    /**
     * Resolve um nome de tecla para o código KEY_*.
     * Aceita: um caractere único (letra/número) ou nomes em [named],
     * sem distinguir maiúsculas e ignorando espaços nas pontas.
     * @throws IllegalArgumentException se a tecla for desconhecida.
     */
    fun resolve(name: String): Int {
        // Trimming runs after lowercasing, so " A " becomes "a", has length 1 and takes the
        // single-character path.
        val key = name.lowercase().trim()
        // A one-character key found in neither letters nor digits, such as "-", falls through to
        // the named lookup, which holds no one-character names, so it ends in the exception.
        if (key.length == 1) {
            // Letters and digits share no characters, so checking letters first does not change
            // any result.
            letters[key[0]]?.let { return it }
            digits[key[0]]?.let { return it }
        }
        // This covers multi-character aliases: for example "PgDn" normalizes to "pgdn" and returns
        // 109.
        named[key]?.let { return it }
        // An empty or all-blank input also reaches this line; the message quotes the caller's
        // original text, not the normalized key.
        throw IllegalArgumentException("Tecla desconhecida: '$name'")
    }
}
