/*
 * Holds the server version as a top-level compile-time constant, and the WebSocket server that
 * answers phones on /control.
 */
package com.lorletec.nexdeck.server

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorletec.nexdeck.ClientMessage
import com.lorletec.nexdeck.ProfileListMessage
import com.lorletec.nexdeck.ProfileMessage
import com.lorletec.nexdeck.ProfileSummary
import com.lorletec.nexdeck.ServerMessage
import com.lorletec.nexdeck.ToggleStatesMessage
import com.lorletec.nexdeck.nexJson
import com.lorletec.nexdeck.config.AppConfig
import com.lorletec.nexdeck.config.ConfigState
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.timeout
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

const val VERSION = "0.1.0"

class NexDeckServer(
    val port: Int = 8765,
    private val configState: ConfigState
) {
    private val log = LoggerFactory.getLogger("NexDeck")
    private val executor = ActionExecutor()
    private var server: EmbeddedServer<*, *>? = null
    private val sessions: MutableSet<DefaultWebSocketServerSession> = ConcurrentHashMap.newKeySet()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val telemetry = TelemetryService(scope) { sample ->
        broadcast(sample)
    }
    var isRunning by mutableStateOf(false)
        private set
    var connectedCount by mutableStateOf(0)
        private set

    fun restart() {
        stop()
        start()
    }

    fun start() {
        if (server != null) return
        log.info("Subindo NexDeck Server na porta $port")
        val listener: (AppConfig) -> Unit = { cfg ->
            // Propaga mudanças de configuração para os clientes conectados.
            broadcast(ProfileListMessage(cfg.profiles.map { ProfileSummary(it.id, it.name) }))
            broadcast(ProfileMessage(cfg.activeProfile()))
            broadcast(ToggleStatesMessage(cfg.toggleStates))
        }
        configListener = listener
        configState.onChange(listener)
        telemetry.start()
        server = embeddedServer(Netty, port = port, host = "0.0.0.0") {
            install(WebSockets) {
                pingPeriod = 15.toDuration(DurationUnit.SECONDS)
                timeout = 30.toDuration(DurationUnit.SECONDS)
                maxFrameSize = 1L shl 20
            }
            routing {
                webSocket("/control") {
                    val clientAddress = call.request.local.remoteHost
                    sessions.add(this)
                    connectedCount = sessions.size
                    println("[NexDeck] cliente conectou — sessions.size=${sessions.size}, connectedCount=$connectedCount")
                    log.info("Cliente conectado: $clientAddress (total=${sessions.size})")
                    try {
                        sendServerMessage(ServerMessage.Hello(VERSION, configState.config.deviceName))
                        sendServerMessage(
                            ProfileListMessage(configState.config.profiles.map { p -> ProfileSummary(p.id, p.name) })
                        )
                        sendServerMessage(ProfileMessage(configState.activeProfile))
                        sendServerMessage(ToggleStatesMessage(configState.config.toggleStates))
                        for (frame in incoming) {
                            if (frame is Frame.Text) {
                                val text = frame.readText()
                                log.debug("<- $text")
                                val msg = try {
                                    nexJson.decodeFromString(ClientMessage.serializer(), text)
                                } catch (e: Exception) {
                                    sendServerMessage(ServerMessage.Error("Mensagem inválida: ${e.message}"))
                                    continue
                                }
                                val response = when (msg) {
                                    is ClientMessage.SwitchProfile -> {
                                        val known = configState.config.profiles.any { it.id == msg.profileId }
                                        if (known) {
                                            configState.setActiveProfile(msg.profileId)
                                            ServerMessage.Ack()
                                        } else {
                                            ServerMessage.Error("Perfil não encontrado: ${msg.profileId}")
                                        }
                                    }

                                    is ClientMessage.ToggleButton -> {
                                        val btn = configState.activeProfile.buttons.firstOrNull { it.id == msg.buttonId }
                                        val cfg = btn?.toggleConfig
                                        if (btn != null && cfg != null) {
                                            val current = configState.config.toggleStates[btn.id] == true
                                            val action = if (current) cfg.offAction else cfg.onAction
                                            withContext(Dispatchers.IO) { executor.execute(action) }
                                            configState.setToggleState(btn.id, !current)
                                            ServerMessage.Ack()
                                        } else {
                                            ServerMessage.Error("Toggle não encontrado")
                                        }
                                    }

                                    is ClientMessage.RequestProfile -> ProfileMessage(configState.activeProfile)

                                    else -> withContext(Dispatchers.IO) { executor.execute(msg) }
                                }
                                sendServerMessage(response)
                            }
                        }
                    } catch (e: Exception) {
                        log.warn("Conexão encerrada ($clientAddress): ${e.message}")
                    } finally {
                        sessions.remove(this)
                        connectedCount = sessions.size
                        log.info("Cliente desconectado: $clientAddress (total=${sessions.size})")
                    }
                }
            }
        }.start(wait = false)
        isRunning = true
        log.info("Servidor pronto")
    }

    fun stop() {
        isRunning = false
        configListener?.let { configState.removeOnChange(it) }
        configListener = null
        sessions.toList().forEach { session ->
            runCatching { scope.launch { session.close() } }
        }
        sessions.clear()
        server?.stop(500, 1000)
        server = null
        log.info("Servidor parado")
        telemetry.stop()
    }

    fun shutdown() {
        stop()
        scope.cancel()
        executor.shutdown()
    }

    private suspend fun DefaultWebSocketServerSession.sendServerMessage(msg: ServerMessage) {
        send(Frame.Text(nexJson.encodeToString(ServerMessage.serializer(), msg)))
    }

    private var configListener: ((AppConfig) -> Unit)? = null

    private fun broadcast(msg: ServerMessage) {
        scope.launch {
            val text = nexJson.encodeToString(ServerMessage.serializer(), msg)
            // Snapshot of the current sessions before sending.
            val list = sessions.toList()
            log.debug("Broadcast para ${list.size} cliente(s): $text")
            list.forEach { session ->
                try {
                    session.send(Frame.Text(text))
                } catch (e: Throwable) {
                    // A failure on one client does not stop sending to the others.
                    log.warn("Falha enviando: ${e.message}")
                }
            }
        }
    }
}
