/*
 * Defines the messages a server sends as a sealed kotlinx.serialization hierarchy, where each
 * SerialName tags its encoded variant.
 */
package com.lorletec.nexdeck

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ServerMessage {
    @Serializable
    @SerialName("hello")
    data class Hello(
        val version: String,
        val deviceName: String = ""
    ) : ServerMessage()

    /**
     * Decoding an ack that lacks both fields gives ok true with a null message.
     */
    @Serializable
    @SerialName("ack")
    data class Ack(
        val ok: Boolean = true,
        val message: String? = null
    ) : ServerMessage()

    @Serializable
    @SerialName("error")
    data class Error(val message: String) : ServerMessage()
}
