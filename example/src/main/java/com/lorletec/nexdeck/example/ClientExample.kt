/*
 * The client library's example: connects a NexDeckClient to a running desktop program, prints what
 * arrives, sends one optional action and prints its answer.
 * Usage: ClientExample HOST PORT [ACTION_JSON] [TIMEOUT_SECONDS] (the action is the argument that
 * starts with "{", the time-out the one that is a number; 60 s by default).
 */
package com.lorletec.nexdeck.example

import com.lorletec.nexdeck.ClientMessage
import com.lorletec.nexdeck.Greeting
import com.lorletec.nexdeck.client.ConnectionState
import com.lorletec.nexdeck.client.NexDeckClient
import com.lorletec.nexdeck.nexJson
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val host = args.getOrElse(0) { "127.0.0.1" }
    val port = args.getOrNull(1)?.toInt() ?: 8765
    val rest = args.drop(2)
    val action = rest.firstOrNull { it.trimStart().startsWith("{") }
        ?.let { nexJson.decodeFromString(ClientMessage.serializer(), it) }
    val timeoutSeconds = rest.firstNotNullOfOrNull { it.toLongOrNull() } ?: 60

    println(Greeting().greet())
    val client = NexDeckClient()
    runBlocking {
        // These collectors never finish on their own. They start before connect, so they are
        // already collecting while the link comes up, and they are cancelled at the end so that
        // runBlocking can return.
        val watchers = listOf(
            launch { client.state.collect { println("estado: $it") } },
            launch { client.profiles.collect { if (it.isNotEmpty()) println("perfis: ${it.map { p -> p.name }}") } },
            launch {
                client.profile.filterNotNull().collect { p ->
                    println("perfil ativo: ${p.name} ${p.buttons.map { it.label }}")
                }
            },
            launch { client.toggleStates.collect { println("toggles: $it") } },
        )
        client.connect(host, port)
        // The block's value is the active profile, so a non-null result means both the Connected
        // state and a profile arrived within the timeout.
        val connected = withTimeoutOrNull(timeoutSeconds * 1000) {
            client.state.filterIsInstance<ConnectionState.Connected>().first()
            client.profile.filterNotNull().first()
        }
        if (connected == null) {
            println("sem conexão após ${timeoutSeconds}s")
        } else if (action != null) {
            // Started UNDISPATCHED, so it is subscribed to events before send runs and prints the
            // first event that follows.
            val answer = launch(start = CoroutineStart.UNDISPATCHED) { println("resposta: ${client.events.first()}") }
            println("send($action) = ${client.send(action)}")
            // join returns Unit, so the fallback runs only when 10 s pass with no event. A
            // RequestProfile reply comes on the profile flow, not on events.
            withTimeoutOrNull(10_000) { answer.join() } ?: run {
                answer.cancel()
                println("nenhuma resposta em events (um perfil chega no fluxo profile)")
            }
        }
        client.disconnect()
        watchers.forEach { it.cancel() }
    }
    client.shutdown()
    // Ends the process with status 0 whether or not other threads are still running.
    exitProcess(0)
}
