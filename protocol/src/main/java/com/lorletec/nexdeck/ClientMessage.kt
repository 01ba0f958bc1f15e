/*
 * Defines the closed set of client messages; kotlinx.serialization encodes each as a ClientMessage
 * tagged by its SerialName, and decoding picks the subtype from that tag.
 */
package com.lorletec.nexdeck

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ClientMessage {
    @Serializable
    @SerialName("hotkey")
    data class Hotkey(val keys: List<String>) : ClientMessage

    @Serializable
    @SerialName("text")
    data class TextInput(val text: String) : ClientMessage

    @Serializable
    @SerialName("launch")
    data class LaunchApp(val path: String, val args: List<String> = emptyList()) : ClientMessage

    @Serializable
    @SerialName("url")
    data class OpenUrl(val url: String) : ClientMessage

    @Serializable
    @SerialName("click")
    data class MouseClick(val button: String = "left") : ClientMessage

    @Serializable
    @SerialName("media")
    data class MediaKey(val key: String) : ClientMessage

    @Serializable
    @SerialName("switchProfile")
    data class SwitchProfile(val profileId: String) : ClientMessage

    @Serializable
    @SerialName("toggle")
    data class ToggleButton(val buttonId: String) : ClientMessage

    /**
     * An object has no fields, so only its tag is encoded.
     */
    @Serializable
    @SerialName("requestProfile")
    object RequestProfile : ClientMessage
}
