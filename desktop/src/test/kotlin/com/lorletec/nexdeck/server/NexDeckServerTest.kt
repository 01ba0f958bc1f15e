/*
 * Runs a real NexDeckServer on a free local port against an in-memory ConfigState that has two
 * profiles, one holding a toggle button. A phone then talks to it, either as a NexDeckClient or as
 * a raw Ktor WebSocket on /control. JUnit builds a new instance for each test, so each test gets
 * its own port, state, started server and client, and tearDown shuts down the client before the
 * server. The first test follows the client's flows through profile switching, toggling,
 * persistence via ConfigStore, a rename pushed from the server side, and telemetry. The second
 * test checks the wire order of the greeting messages and that a session outlives malformed input.
 */
package com.lorletec.nexdeck.server

import com.lorletec.nexdeck.ButtonConfig
import com.lorletec.nexdeck.ClientMessage
import com.lorletec.nexdeck.GridSize
import com.lorletec.nexdeck.Profile
import com.lorletec.nexdeck.ProfileListMessage
import com.lorletec.nexdeck.ProfileMessage
import com.lorletec.nexdeck.ServerMessage
import com.lorletec.nexdeck.ToggleConfig
import com.lorletec.nexdeck.ToggleStatesMessage
import com.lorletec.nexdeck.client.ConnectionState
import com.lorletec.nexdeck.client.NexDeckClient
import com.lorletec.nexdeck.config.AppConfig
import com.lorletec.nexdeck.config.ConfigState
import com.lorletec.nexdeck.config.ConfigStore
import com.lorletec.nexdeck.nexJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NexDeckServerTest {
    /**
     * Asks the OS for a free port and releases it at once, so the server can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Both toggle actions launch "true", which the stub PATH runs successfully (see
     * ActionExecutorTest), so each flip can be acknowledged.
     */
    private val toggle = ButtonConfig(
        "t", 0, 0, "Luz", action = ClientMessage.ToggleButton("t"),
        toggleConfig = ToggleConfig(onAction = ClientMessage.LaunchApp("true"), offAction = ClientMessage.LaunchApp("true")),
    )
    /**
     * Profile "a" holds the toggle in a 2×2 grid, and "b" uses its defaults. The device name
     * "Teste" is what Hello carries in the raw-session test.
     */
    private val state = ConfigState(
        AppConfig(profiles = listOf(Profile("a", "A", GridSize(2, 2), listOf(toggle)), Profile("b", "B")), deviceName = "Teste")
    )
    /**
     * The server is started while the instance is built, so it is already listening when a test
     * method runs.
     */
    private val server = NexDeckServer(port, state).also { it.start() }
    private val client = NexDeckClient()

    @AfterEach
    fun tearDown() {
        client.shutdown()
        server.shutdown()
    }

    /**
     * Sends one message and returns the next event. The collector starts UNDISPATCHED, so it is
     * already subscribed to events before send runs, and the reply is the first event it takes.
     */
    private suspend fun answer(msg: ClientMessage): ServerMessage = kotlinx.coroutines.coroutineScope {
        val next = async(start = CoroutineStart.UNDISPATCHED) { client.events.first() }
        assertTrue(client.send(msg))
        next.await()
    }

    @Test
    fun `a phone gets the config, switches profiles, toggles and sees edits and telemetry`() = runBlocking {
        // A hang in any step fails after 30 s rather than blocking the build.
        withTimeout(30_000) {
            client.connect("127.0.0.1", port)
            client.state.first { it is ConnectionState.Connected }
            // The profiles flow starts empty, so the test waits for the first non-empty list.
            // Names come in config order.
            assertEquals(listOf("A", "B"), client.profiles.first { it.isNotEmpty() }.map { it.name })
            assertEquals("a", client.profile.first { it != null }!!.id)
            assertEquals(1, server.connectedCount)

            assertEquals(ServerMessage.Ack(), answer(ClientMessage.SwitchProfile("b")))
            assertEquals("b", client.profile.first { it?.id == "b" }!!.id)
            // The switch must also reach disk, since a fresh ConfigStore.load sees "b".
            assertEquals("b", ConfigStore.load().activeProfileId)
            // An unknown profile id is refused with Error, and the active profile stays as it was.
            assertTrue(answer(ClientMessage.SwitchProfile("zz")) is ServerMessage.Error)

            // Changed directly on the server's state, so that profile "a", whose grid holds "t",
            // is active again for the toggle steps.
            state.setActiveProfile("a")
            assertEquals(ServerMessage.Ack(), answer(ClientMessage.ToggleButton("t")))
            // The first flip turns "t" on; the new map is pushed to the client and written to the
            // stored config.
            assertEquals(mapOf("t" to true), client.toggleStates.first { it.isNotEmpty() })
            assertEquals(true, ConfigStore.load().toggleStates["t"])
            // A second flip of the same id turns it back off, so the toggle alternates per
            // message.
            assertEquals(ServerMessage.Ack(), answer(ClientMessage.ToggleButton("t")))
            assertEquals(mapOf("t" to false), client.toggleStates.first { it["t"] == false })
            assertTrue(answer(ClientMessage.ToggleButton("nope")) is ServerMessage.Error)
            // An action refused by the executor reaches the phone as Error through the server.
            assertTrue(answer(ClientMessage.Hotkey(listOf("nokey"))) is ServerMessage.Error)

            // An edit made on the desktop side must be pushed to connected phones without any
            // request from them.
            state.renameProfile("b", "Bê")
            client.profiles.first { list -> list.any { it.name == "Bê" } }
            // Telemetry reflects the real machine, so only a positive total RAM is checked.
            assertTrue(client.telemetry.first { it != null }!!.ramTotalMb > 0)
        }
    }

    @Test
    fun `a raw session gets hello first, survives bad JSON and is answered on requestProfile`() = runBlocking {
        val http = HttpClient { install(WebSockets) }
        withTimeout(20_000) {
            http.webSocket("ws://127.0.0.1:$port/control") {
                // Reads one text frame and decodes it as a ServerMessage. A non-text frame fails
                // the cast.
                suspend fun next() = nexJson.decodeFromString(ServerMessage.serializer(), (incoming.receive() as Frame.Text).readText())
                // The greeting comes first and carries the device name from the config.
                assertEquals(ServerMessage.Hello("0.1.0", "Teste"), next())
                assertTrue(next() is ProfileListMessage)
                assertTrue(next() is ProfileMessage)
                assertTrue(next() is ToggleStatesMessage)
                // Malformed JSON must produce an Error and leave the session open for the next
                // request.
                send(Frame.Text("isto não é JSON"))
                var reply = next()
                // Telemetry can arrive at any time, so it is skipped until the actual reply shows
                // up.
                while (reply is com.lorletec.nexdeck.TelemetryMessage) reply = next()
                assertTrue(reply is ServerMessage.Error)
                send(Frame.Text("""{"type":"requestProfile"}"""))
                do reply = next() while (reply is com.lorletec.nexdeck.TelemetryMessage)
                // requestProfile is answered with the active profile of this instance's state,
                // which is "a".
                assertEquals("a", (reply as ProfileMessage).profile.id)
            }
        }
        http.close()
    }
}
