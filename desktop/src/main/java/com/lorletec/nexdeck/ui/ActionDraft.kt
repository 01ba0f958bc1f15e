/*
 * Holds the editable fields of one action as Compose state, so the UI recomposes as they change.
 * loadFrom fills the fields from an existing message. validate returns a user-facing error text,
 * or null when the draft is usable. toMessage builds a message from whichever field the current
 * type selects. Fields belonging to other types keep their values when type switches.
 */
package com.lorletec.nexdeck.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorletec.nexdeck.ClientMessage

/**
 * Estado de rascunho de uma acao sendo editada pelo usuario via UI.
 * Converte para/de ClientMessage pro resto do app.
 */
internal class ActionDraft {
    /**
     * type decides which single field toMessage and validate read; the rest are ignored but not
     * cleared.
     */
    var type by mutableStateOf("hotkey")     // hotkey | text | url | launch | media | click
    var keysText by mutableStateOf("")       // pra hotkey: "ctrl+c"
    var textValue by mutableStateOf("")
    var urlValue by mutableStateOf("")
    var launchPath by mutableStateOf("")
    var mediaKey by mutableStateOf("next")

    fun loadFrom(action: ClientMessage?) {
        // A null action, or any message kind not listed below, leaves every field as it was.
        if (action == null) return
        when (action) {
            is ClientMessage.Hotkey -> {
                type = "hotkey"
                // Keys are joined with "+", so ["ctrl", "c"] becomes "ctrl+c", which the split in
                // toMessage turns back into the same list.
                keysText = action.keys.joinToString("+")
            }
            is ClientMessage.TextInput -> {
                type = "text"
                textValue = action.text
            }
            is ClientMessage.OpenUrl -> {
                type = "url"
                urlValue = action.url
            }
            is ClientMessage.LaunchApp -> {
                type = "launch"
                launchPath = action.path
            }
            is ClientMessage.MediaKey -> {
                type = "media"
                mediaKey = action.key
            }
            is ClientMessage.MouseClick -> {
                // No button is stored here; toMessage always rebuilds the click with "left".
                type = "click"
            }
            else -> {}
        }
    }

    fun toMessage(): ClientMessage = when (type) {
        "hotkey" -> {
            // Parts are trimmed and empty ones dropped, so " ctrl + + c" gives ["ctrl", "c"].
            val keys = keysText.split("+").map { it.trim() }.filter { it.isNotEmpty() }
            ClientMessage.Hotkey(keys)
        }
        "text" -> ClientMessage.TextInput(textValue)
        "url" -> ClientMessage.OpenUrl(urlValue)
        "launch" -> ClientMessage.LaunchApp(launchPath)
        "media" -> ClientMessage.MediaKey(mediaKey)
        "click" -> ClientMessage.MouseClick("left")
        else -> error("tipo desconhecido: $type")
    }

    fun validate(): String? {
        return when (type) {
            "hotkey" -> {
                val keys = keysText.split("+").map { it.trim() }.filter { it.isNotEmpty() }
                // This repeats the parse in toMessage, so the error fires exactly when the built
                // Hotkey would have no keys.
                if (keys.isEmpty()) "Informe pelo menos uma tecla" else null
            }
            "text" -> if (textValue.isBlank()) "Texto não pode ser vazio" else null
            "url" -> when {
                urlValue.isBlank() -> "Informe uma URL"
                !urlValue.startsWith("http://") && !urlValue.startsWith("https://") ->
                    "URL precisa começar com http:// ou https://"
                else -> null
            }
            "launch" -> if (launchPath.isBlank()) "Informe o caminho do executável" else null
            "click" -> null
            "media" -> if (mediaKey.isBlank()) "Selecione uma tecla de mídia" else null
            else -> "Tipo desconhecido: $type"
        }
    }

    fun toMessageOrNull(): ClientMessage? = try {
        when {
            // Only blank checks run here; media and click always reach toMessage.
            type == "hotkey" && keysText.isBlank() -> null
            type == "text" && textValue.isBlank() -> null
            type == "url" && urlValue.isBlank() -> null
            type == "launch" && launchPath.isBlank() -> null
            else -> toMessage()
        }
    } catch (e: Exception) {
        // This also catches the error thrown by toMessage for an unknown type, which then yields
        // null.
        null
    }
}
