/*
 * A server message that carries a list of profile summaries and is serialized under the name
 * "profiles".
 */
package com.lorletec.nexdeck

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("profiles")
data class ProfileListMessage(
    val profiles: List<ProfileSummary>
) : ServerMessage()
