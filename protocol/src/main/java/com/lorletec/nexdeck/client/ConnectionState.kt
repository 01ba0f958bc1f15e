/*
 * The states a NexDeckClient link goes through.
 */
package com.lorletec.nexdeck.client

/** Estado da conexão com o servidor. */
sealed class ConnectionState {
    data object Disconnected : ConnectionState()
    data object Connecting : ConnectionState()
    data class Reconnecting(val attempt: Int, val delaySeconds: Int, val lastError: String?) : ConnectionState()
    data class Connected(val host: String) : ConnectionState()
}
