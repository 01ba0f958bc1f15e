/*
 * Describes one deck button at a grid row and column, with an optional message to send and
 * optional toggle settings.
 */
package com.lorletec.nexdeck

import kotlinx.serialization.Serializable

@Serializable
data class ButtonConfig(
    val id: String,
    val row: Int,
    val col: Int,
    val label: String = "",
    val icon: String? = null,
    val colorHex: String? = null,
    val action: ClientMessage? = null, // What command to send when pressed
    val toggleConfig: ToggleConfig? = null
)
