/*
 * Keeps one WebSocket link to a control endpoint alive and exposes what arrives as flows.
 * `connect` launches `connectionLoop`, which calls `connectOnce` repeatedly and waits between
 * attempts according to `backoffSeconds`. `connectOnce` decodes each text frame and writes
 * profile, profile list, toggle and telemetry messages into state flows; any other message goes to
 * `events`. `send` writes through whichever session is currently open. `disconnect` and `shutdown`
 * clear `shouldReconnect` before cancelling the job, so no new attempt starts.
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
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Cliente Ktor WebSocket.
 *
 * Gerencia o ciclo de vida da conexão (connect / disconnect), envia
 * [ClientMessage]s e publica os demais [ServerMessage]s recebidos via [events].
 */
class NexDeckClient {

    /**
     * The SupervisorJob keeps a failed session coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val http = HttpClient {
        // Pings every 5 seconds keep data flowing on an idle link, so the 10 second socket timeout
        // should only trip when the peer stops answering.
        install(WebSockets) { pingIntervalMillis = 5_000 }
        install(HttpTimeout) { socketTimeoutMillis = 10_000 }
    }

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    private val _profile = MutableStateFlow<Profile?>(null)
    val profile: StateFlow<Profile?> = _profile.asStateFlow()

    private val _profiles = MutableStateFlow<List<ProfileSummary>>(emptyList())
    val profiles: StateFlow<List<ProfileSummary>> = _profiles.asStateFlow()

    private val _toggleStates = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val toggleStates: StateFlow<Map<String, Boolean>> = _toggleStates.asStateFlow()

    private val _telemetry = MutableStateFlow<TelemetryMessage?>(null)
    val telemetry: StateFlow<TelemetryMessage?> = _telemetry.asStateFlow()


    /**
     * `tryEmit` never suspends. With no subscriber the message is dropped, and with slow
     * subscribers it fails once the 16 buffered slots are full.
     */
    private val _events = MutableSharedFlow<ServerMessage>(extraBufferCapacity = 16)
    val events: SharedFlow<ServerMessage> = _events.asSharedFlow()

    private var sessionJob: Job? = null
    /**
     * Non-null only while `connectOnce` is reading frames, and `send` relies on this to decide
     * whether it can write.
     */
    private var session: DefaultClientWebSocketSession? = null
    private var lastHost: String? = null
    private var lastPort: Int = 8765
    private var shouldReconnect = false

    /** Conecta ao host e inicia o loop de sessão. */
    fun connect(host: String, port: Int) {
        lastHost = host
        lastPort = port
        shouldReconnect = true

        // Any previous loop is cancelled first so that two loops never race. Clearing `session`
        // makes `send` return false until the new handshake finishes.
        sessionJob?.cancel()
        session = null

        // Toggle states and telemetry are not cleared here, only in `disconnect`.
        _profile.value = null
        _profiles.value = emptyList()

        sessionJob = scope.launch {
            connectionLoop()
        }
    }

    /** Encerra a conexão atual e desliga reconexões automáticas. */
    fun disconnect() {
        println("[client] disconnect() chamado")
        // The flag is cleared before the cancel so that a loop still running cannot schedule
        // another attempt.
        shouldReconnect = false
        sessionJob?.cancel()
        sessionJob = null
        session = null
        _state.value = ConnectionState.Disconnected
        _profile.value = null
        _profiles.value = emptyList()
        _toggleStates.value = emptyMap()
        _telemetry.value = null
    }

    /** Envia uma ação ao servidor. Retorna true se o envio teve sucesso. */
    suspend fun send(action: ClientMessage): Boolean {
        // With no open session it returns false and emits no error event.
        val s = session ?: return false
        // A failure in either encoding or sending becomes an `Error` event plus a false result.
        return runCatching {
            val text = nexJson.encodeToString(ClientMessage.serializer(), action)
            s.send(Frame.Text(text))
        }.map { true }
            .getOrElse {
                _events.tryEmit(ServerMessage.Error("Falha ao enviar: ${it.message}"))
                false
            }
    }

    /** Cancela o scope e fecha o cliente HTTP. */
    fun shutdown() {
        shouldReconnect = false
        sessionJob?.cancel()
        sessionJob = null
        session = null
        // After this the scope and the HTTP client are closed, so later calls to `connect` cannot
        // open a session.
        scope.cancel()
        http.close()
    }

    private suspend fun connectionLoop() {
        var attempt = 0
        var lastError: String? = null

        println("[client] loop iniciado (shouldReconnect=$shouldReconnect)")

        while (currentCoroutineContext().isActive && shouldReconnect) {
            try {
                // Only the first attempt skips the wait. Later attempts publish `Reconnecting`
                // first. For example, attempt 3 shows a 5 second delay together with the previous
                // error.
                if (attempt == 0) {
                    _state.value = ConnectionState.Connecting
                    println("[client] tentando conectar (primeira vez)")
                } else {
                    val delaySeconds = backoffSeconds(attempt)
                    _state.value = ConnectionState.Reconnecting(
                        attempt,
                        delaySeconds,
                        lastError
                    )
                    println("[client] aguardando ${delaySeconds}s (tentativa $attempt)")
                    delay(delaySeconds * 1000L)
                    // Covers the case where the flag was cleared without the job being cancelled.
                    if (!shouldReconnect) {
                        println("[client] shouldReconnect virou false durante delay")
                        break
                    }
                    _state.value = ConnectionState.Connecting
                }

                // `attempt` is never reset after a successful session, so repeated drops keep
                // moving through the backoff table toward 15 seconds.
                attempt += 1

                connectOnce()
                // The incoming channel closed without an exception, and this text is what the next
                // `Reconnecting` state shows.
                lastError = "Servidor encerrou a conexão"
                println("[client] conexão encerrada normalmente")
            } catch (e: CancellationException) {
                // Importante: não engolir cancelamento (cancel/disconnect).
                println("[client] cancelado")
                // Rethrowing skips the final `Disconnected` assignment below. `disconnect` sets
                // that state itself.
                throw e
            } catch (t: Throwable) {
                // Prefers the exception message, then the class name, then a fixed word.
                lastError = t.message ?: t::class.simpleName ?: "Erro"
                println("[client] erro: $lastError")
            }

            if (!shouldReconnect) {
                println("[client] shouldReconnect=false, saindo do loop")
                break
            }
        }

        println("[client] loop terminou")

        // Ao sair do loop, força UI para desconectado.
        _state.value = ConnectionState.Disconnected
    }

    private suspend fun connectOnce() {
        val host = lastHost ?: error("Nenhum host definido")
        val url = "ws://$host:$lastPort/control"
        // Suspends until the handshake completes. A failed handshake throws to `connectionLoop`,
        // which records the error and retries.
        val s = http.webSocketSession(url)
        session = s
        try {
            // `Connected` is published only after the session exists, so `send` works from this
            // point on.
            _state.value = ConnectionState.Connected(host)
            for (frame in s.incoming) {
                // Non-text frames are ignored. A frame that fails to decode throws out of the
                // loop, which closes this session and triggers a reconnect.
                if (frame is Frame.Text) {
                    val text = frame.readText()
                    when (val msg = nexJson.decodeFromString(ServerMessage.serializer(), text)) {
                        is ServerMessage.Hello -> { /* no-op */ }
                        is ProfileMessage -> _profile.value = msg.profile
                        is ProfileListMessage -> _profiles.value = msg.profiles
                        is ToggleStatesMessage -> _toggleStates.value = msg.states
                        is TelemetryMessage -> _telemetry.value = msg
                        else -> _events.tryEmit(msg)
                    }
                }
            }
        } finally {
            // Runs on normal close, on error and on cancellation alike, so `send` never uses a
            // dead session.
            session = null
            runCatching { s.close() }
        }
    }

    /**
     * Maps attempts 1 to 4 to 1, 2, 5 and 10 seconds. Attempt 5 and every later attempt wait 15
     * seconds.
     */
    private fun backoffSeconds(attempt: Int): Int = when {
        attempt <= 1 -> 1
        attempt == 2 -> 2
        attempt == 3 -> 5
        attempt == 4 -> 10
        else -> 15
    }
}
