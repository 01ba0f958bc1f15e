/*
 * Serializable server settings; when port is absent from decoded JSON, it defaults to 8765.
 */
package com.lorletec.nexdeck.config

import kotlinx.serialization.Serializable

@Serializable
data class ServerConfig(
    val port: Int = 8765
)
