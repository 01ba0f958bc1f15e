/*
 * A ServerMessage with serial name "toggleStates" that carries a map from string keys to boolean
 * states.
 */
package com.lorletec.nexdeck

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("toggleStates")
data class ToggleStatesMessage(
    val states: Map<String, Boolean>
) : ServerMessage()
