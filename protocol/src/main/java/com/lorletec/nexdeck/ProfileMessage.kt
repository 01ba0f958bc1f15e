/*
 * A server message that carries one full Profile and is serialized under the name "profile".
 */
package com.lorletec.nexdeck

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("profile")
data class ProfileMessage(
    val profile: Profile
) : ServerMessage()
