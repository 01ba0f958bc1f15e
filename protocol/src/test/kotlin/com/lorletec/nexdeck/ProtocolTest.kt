/*
 * Checks the protocol's JSON form through the shared nexJson instance. Every ClientMessage and
 * ServerMessage variant is encoded and decoded back with its sealed serializer, and the result
 * must equal the original. This relies on data class and data object equality. Further tests pin
 * the wire form of an object message, the defaults used when optional fields are missing, the
 * ignoring of unknown keys, and the Greeting text.
 */
package com.lorletec.nexdeck

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ProtocolTest {
    /**
     * Encodes and decodes with the same serializer, so any field lost or renamed on the way shows
     * up as an inequality.
     */
    private fun client(msg: ClientMessage) =
        nexJson.decodeFromString(ClientMessage.serializer(), nexJson.encodeToString(ClientMessage.serializer(), msg))

    private fun server(msg: ServerMessage) =
        nexJson.decodeFromString(ServerMessage.serializer(), nexJson.encodeToString(ServerMessage.serializer(), msg))

    @Test
    fun `every client message kind survives a round trip`() {
        listOf(
            ClientMessage.Hotkey(listOf("ctrl", "c")), ClientMessage.TextInput("olá"),
            ClientMessage.LaunchApp("/usr/bin/env", listOf("true")), ClientMessage.OpenUrl("https://example.org"),
            ClientMessage.MouseClick("right"), ClientMessage.MediaKey("play"),
            ClientMessage.SwitchProfile("p"), ClientMessage.ToggleButton("b"), ClientMessage.RequestProfile,
        ).forEach { assertEquals(it, client(it)) }
        // An object message is written as its type discriminator alone.
        assertEquals("""{"type":"requestProfile"}""", nexJson.encodeToString(ClientMessage.serializer(), ClientMessage.RequestProfile))
    }

    @Test
    fun `every server message kind survives a round trip`() {
        // The profile nests ClientMessages inside a ServerMessage through the toggle's on and off
        // actions, so both serializers are exercised in one message.
        val profile = Profile("p", "P", GridSize(1, 2), listOf(ButtonConfig("b", 0, 1, "Luz", toggleConfig =
            ToggleConfig(onAction = ClientMessage.MediaKey("play"), offAction = ClientMessage.MediaKey("stop")))))
        listOf(
            ServerMessage.Hello("0.1.0", "PC"), ServerMessage.Ack(false, "x"), ServerMessage.Error("e"),
            ProfileMessage(profile), ProfileListMessage(listOf(ProfileSummary("p", "P"))),
            ToggleStatesMessage(mapOf("b" to true)), TelemetryMessage(1f, 2, 3, 4, 5, 6f, 7f, 40f, 8),
        ).forEach { assertEquals(it, server(it)) }
    }

    @Test
    fun `missing optional fields and unknown keys decode to their defaults`() {
        // Only the type is given, so Ack falls back to its defaults, true and no text.
        assertEquals(ServerMessage.Ack(true, null), nexJson.decodeFromString(ServerMessage.serializer(), """{"type":"ack"}"""))
        // Integer literals decode into the float fields, and the unknown "extra" key is skipped
        // because nexJson ignores unknown keys.
        val telemetry = nexJson.decodeFromString(ServerMessage.serializer(), """{"type":"telemetry","cpuPercent":1,"ramUsedMb":2,
            "ramTotalMb":3,"diskUsedGb":4,"diskTotalGb":5,"netDownKbps":6,"netUpKbps":7,"uptimeSeconds":8,"extra":1}""")
        // The absent temperatureC decodes to null.
        assertNull((telemetry as TelemetryMessage).temperatureC)
    }

    @Test
    fun `greeting names the running Java`() {
        assertEquals("Hello, Java ${System.getProperty("java.version")}!", Greeting().greet())
    }
}
