/*
 * Tests NexDeckClient against an embedded Ktor Netty server on a free local port. The server
 * greets the way the desktop program does and then answers each incoming action. One test follows
 * the client's whole life cycle. It connects and its state flows fill, replies arrive on events,
 * and it retries with growing delays after the server stops. It reconnects when the server comes
 * back on the same port. After disconnect every flow is cleared and nothing is retried. A watcher
 * records every ConnectionState, so the final check can show that no attempt followed disconnect.
 */
package com.lorletec.nexdeck.client

import com.lorletec.nexdeck.ClientMessage
import com.lorletec.nexdeck.Profile
import com.lorletec.nexdeck.ProfileListMessage
import com.lorletec.nexdeck.ProfileMessage
import com.lorletec.nexdeck.ProfileSummary
import com.lorletec.nexdeck.ServerMessage
import com.lorletec.nexdeck.TelemetryMessage
import com.lorletec.nexdeck.ToggleStatesMessage
import com.lorletec.nexdeck.nexJson
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.net.ServerSocket
import java.util.Collections
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NexDeckClientTest {
    private val port = ServerSocket(0).use { it.localPort }

    /** A phone-facing server that greets like the desktop program and acks url actions only. */
    private fun startServer() = embeddedServer(Netty, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            webSocket("/control") {
                suspend fun reply(msg: ServerMessage) =
                    send(Frame.Text(nexJson.encodeToString(ServerMessage.serializer(), msg)))
                // Five messages are pushed before any input is read, so the client can fill all of
                // its flows right after connecting.
                reply(ServerMessage.Hello("0.1.0", "PC"))
                reply(ProfileListMessage(listOf(ProfileSummary("p", "P"))))
                reply(ProfileMessage(Profile("p", "P")))
                reply(ToggleStatesMessage(mapOf("b" to true)))
                // Temperature is left null to show that the client accepts telemetry without it.
                reply(TelemetryMessage(1f, 2, 3, 4, 5, 6f, 7f, null, 8))
                for (frame in incoming) {
                    val msg = nexJson.decodeFromString(ClientMessage.serializer(), (frame as Frame.Text).readText())
                    // Only OpenUrl is acknowledged; every other action gets Error("não"), which
                    // gives the test one reply of each kind.
                    reply(if (msg is ClientMessage.OpenUrl) ServerMessage.Ack() else ServerMessage.Error("não"))
                }
            }
        }
    }.start(wait = false)

    @Test
    fun `connects, fills its flows, answers on events, reconnects and disconnects`() = runBlocking {
        var server = startServer()
        val client = NexDeckClient()
        // Holds every state the client reports, so that the last one can be checked after
        // disconnect.
        val seen = Collections.synchronizedList(mutableListOf<ConnectionState>())
        val watcher = launch { client.state.collect { seen += it } }
        try {
            withTimeout(20_000) {
                client.connect("127.0.0.1", port)
                // The Connected state carries the host that was passed to connect.
                client.state.first { it == ConnectionState.Connected("127.0.0.1") }
                assertEquals("P", client.profile.first { it != null }!!.name)
                assertEquals(listOf(ProfileSummary("p", "P")), client.profiles.first { it.isNotEmpty() })
                assertEquals(mapOf("b" to true), client.toggleStates.first { it.isNotEmpty() })
                assertEquals(8, client.telemetry.first { it != null }!!.uptimeSeconds)

                suspend fun answer(msg: ClientMessage): ServerMessage {
                    // UNDISPATCHED subscribes to events before send runs, so the reply to this
                    // message is the first event taken.
                    val next = async(start = CoroutineStart.UNDISPATCHED) { client.events.first() }
                    assertTrue(client.send(msg))
                    return next.await()
                }
                assertEquals(ServerMessage.Ack(), answer(ClientMessage.OpenUrl("https://example.org")))
                assertEquals(ServerMessage.Error("não"), answer(ClientMessage.MediaKey("play")))

                // Stops with no grace period and a 500 ms limit, so the client's link drops at
                // once.
                server.stop(0, 500)
                val first = client.state.first { it is ConnectionState.Reconnecting } as ConnectionState.Reconnecting
                // The first retry is attempt 1 after a 1 s delay.
                assertEquals(1 to 1, first.attempt to first.delaySeconds)
                val second = client.state.first { (it as? ConnectionState.Reconnecting)?.attempt == 2 }
                assertEquals(2, (second as ConnectionState.Reconnecting).delaySeconds)
                // Attempt 2 waits 2 s and records why the previous attempt failed, since the
                // server was still down.
                assertTrue(second.lastError != null)
                // Restarting on the same port lets the pending retry succeed, and the client
                // reaches Connected again.
                server = startServer()
                client.state.first { it is ConnectionState.Connected }
            }
            // Called outside withTimeout, so the disconnect checks run even after the timed part
            // is finished.
            client.disconnect()
            assertEquals(ConnectionState.Disconnected, client.state.value)
            assertNull(client.profile.value)
            assertTrue(client.profiles.value.isEmpty() && client.toggleStates.value.isEmpty())
            assertNull(client.telemetry.value)
            // send reports false once the client is disconnected, instead of queueing the message.
            assertFalse(client.send(ClientMessage.RequestProfile))
            // Waits longer than the 2 s retry delay seen above, so that any pending retry would
            // have shown up as a new state by now.
            delay(2_500)
            assertEquals(ConnectionState.Disconnected, seen.last(), "no attempt after disconnect")
        } finally {
            watcher.cancel()
            client.shutdown()
            server.stop(0, 500)
        }
    }
}
