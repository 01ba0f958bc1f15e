/*
 * Serializable on/off settings where each state has its own label, nullable hex color with a
 * default, and ClientMessage action.
 */
package com.lorletec.nexdeck

import kotlinx.serialization.Serializable

@Serializable
data class ToggleConfig(
    val onLabel: String = "",
    val onColorHex: String? = "#4CAF50",
    val onAction: ClientMessage,
    val offLabel: String = "",
    val offColorHex: String? = "#9E9E9E",
    val offAction: ClientMessage
)
