/*
 * A serializable id and name pair, used as the list entries in ProfileListMessage.
 */
package com.lorletec.nexdeck

import kotlinx.serialization.Serializable

@Serializable
data class ProfileSummary(
    val id: String,
    val name: String
)
