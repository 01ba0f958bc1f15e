/*
 * Picks the Material icon shown for a deck button or a profile page, with no state of its own
 * beyond two fixed lookup tables. forButton branches on the type of the button's action. For
 * Hotkey it looks up the button label in hotkeyIcons, and for MediaKey it looks up the action's
 * key in mediaIcons, each falling back to a generic icon when nothing matches. forProfile compares
 * the trimmed, lowercased page name with a fixed set of English and Portuguese names and falls
 * back to Dashboard. Matching is always by whole string, never by substring.
 */
package com.lorletec.nexdeck.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardReturn
import androidx.compose.material.icons.filled.KeyboardTab
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Mouse
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Screenshot
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.ToggleOff
import androidx.compose.material.icons.filled.ToggleOn
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Work
import androidx.compose.ui.graphics.vector.ImageVector
import com.lorletec.nexdeck.ButtonConfig
import com.lorletec.nexdeck.ClientMessage

/** Material icons sugeridos para atalhos comuns em inglês e português. */
object ButtonIcons {

    /**
     * Looked up with the button label after lowercase() and trim(), so it must equal a key
     * exactly. "Copy" or " copy " finds ContentCopy, but "Copy text" falls back to Keyboard. Keys
     * therefore have to be written in lowercase with no surrounding spaces, or they can never
     * match. Several keys share one icon: "cena 1" to "cena 4" and plain "cena" all map to Layers,
     * and "stream on" and "stream off" both map to Podcasts.
     */
    private val hotkeyIcons: Map<String, ImageVector> = mapOf(
        "copy" to Icons.Default.ContentCopy,
        "copiar" to Icons.Default.ContentCopy,
        "paste" to Icons.Default.ContentPaste,
        "colar" to Icons.Default.ContentPaste,
        "cut" to Icons.Default.ContentCut,
        "cortar" to Icons.Default.ContentCut,
        "undo" to Icons.Default.Undo,
        "desfazer" to Icons.Default.Undo,
        "redo" to Icons.Default.Redo,
        "refazer" to Icons.Default.Redo,
        "save" to Icons.Default.Save,
        "salvar" to Icons.Default.Save,
        "find" to Icons.Default.Search,
        "buscar" to Icons.Default.Search,
        "search" to Icons.Default.Search,
        "esc" to Icons.Default.Close,
        "escape" to Icons.Default.Close,
        "tab" to Icons.Default.KeyboardTab,
        "alt+tab" to Icons.Default.SwapHoriz,
        "enter" to Icons.Default.KeyboardReturn,
        "terminal" to Icons.Default.Terminal,
        "travar pc" to Icons.Default.Lock,
        "lock" to Icons.Default.Lock,
        "captura" to Icons.Default.Screenshot,
        "screenshot" to Icons.Default.Screenshot,
        "stream on" to Icons.Default.Podcasts,
        "stream off" to Icons.Default.Podcasts,
        "gravar" to Icons.Default.FiberManualRecord,
        "record" to Icons.Default.FiberManualRecord,
        "marker" to Icons.Default.Bookmark,
        "brb" to Icons.Default.HourglassEmpty,
        "cena 1" to Icons.Default.Layers,
        "cena 2" to Icons.Default.Layers,
        "cena 3" to Icons.Default.Layers,
        "cena 4" to Icons.Default.Layers,
        "cena" to Icons.Default.Layers,
        "mute mic" to Icons.Default.MicOff,
        "mic" to Icons.Default.Mic,
        "mute disc" to Icons.Default.VolumeOff,
        "deafen" to Icons.Default.HeadsetOff,
        "salvar clip" to Icons.Default.VideoLibrary,
        "clip" to Icons.Default.VideoLibrary,
        "browser" to Icons.Default.Language,
        "navegador" to Icons.Default.Language,
        "google" to Icons.Default.Language,
    )

    /**
     * Looked up with action.key after lowercase() only, with no trim as hotkey labels get. "VolUp"
     * matches "volup", but " play" with a leading space falls back to MusicNote. Both spellings of
     * the volume keys are listed, so "volumeup" and "volup" give the same icon.
     */
    private val mediaIcons: Map<String, ImageVector> = mapOf(
        "play" to Icons.Default.PlayArrow,
        "pause" to Icons.Default.Pause,
        "stop" to Icons.Default.Stop,
        "next" to Icons.Default.SkipNext,
        "prev" to Icons.Default.SkipPrevious,
        "mute" to Icons.Default.VolumeOff,
        "volumeup" to Icons.Default.VolumeUp,
        "volup" to Icons.Default.VolumeUp,
        "volumedown" to Icons.Default.VolumeDown,
        "voldown" to Icons.Default.VolumeDown,
    )

    /** Ícone para uma ação; null = botão vazio (+). */
    fun forButton(button: ButtonConfig?, isOn: Boolean = false): ImageVector {
        // A null button is an empty slot and always gets the Add icon, whatever isOn says.
        if (button == null) return Icons.Default.Add
        // The Hotkey branch reads button.label rather than any field of the action, so renaming a
        // button changes its icon. Other action types get one fixed icon each. ToggleButton is the
        // only action type whose icon follows isOn. Any ClientMessage subtype not listed here
        // reaches the else branch and shows PlayArrow.
        return when (val action = button.action) {
            is ClientMessage.Hotkey -> hotkeyIcons[button.label.lowercase().trim()]
                ?: Icons.Default.Keyboard
            is ClientMessage.MediaKey -> mediaIcons[action.key.lowercase()]
                ?: Icons.Default.MusicNote
            is ClientMessage.OpenUrl -> Icons.Default.Language
            is ClientMessage.LaunchApp -> Icons.Default.RocketLaunch
            is ClientMessage.TextInput -> Icons.Default.TextFields
            is ClientMessage.SwitchProfile -> Icons.Default.SwapHoriz
            is ClientMessage.MouseClick -> Icons.Default.Mouse
            is ClientMessage.ToggleButton -> if (isOn) Icons.Default.ToggleOn else Icons.Default.ToggleOff
            // A button with no action but a toggleConfig still shows its on/off state from isOn.
            null -> if (button.toggleConfig != null) {
                if (isOn) Icons.Default.ToggleOn else Icons.Default.ToggleOff
            } else {
                // With neither an action nor a toggleConfig, the button looks the same as an empty
                // slot: Add.
                Icons.Default.Add
            }
            else -> Icons.Default.PlayArrow
        }
    }

    /** Ícone sugerido pelo nome da página (EN/PT). */
    fun forProfile(name: String): ImageVector = when (name.lowercase().trim()) {
        "principal" -> Icons.Default.Dashboard
        "essencial" -> Icons.Default.Star
        "sistema", "system" -> Icons.Default.Settings
        "streaming", "obs" -> Icons.Default.Videocam
        "stream", "streamer" -> Icons.Default.Podcasts
        "mídia", "media", "music", "musica", "música" -> Icons.Default.MusicNote
        "trabalho", "work" -> Icons.Default.Work
        "jogos", "games", "jogo" -> Icons.Default.SportsEsports
        else -> Icons.Default.Dashboard
    }
}
