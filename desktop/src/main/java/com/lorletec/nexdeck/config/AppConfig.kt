/*
 * Serializable app settings: server config, profiles with the active profile's id, device name,
 * window and startup flags, and toggle button states; and helpers that create random string ids
 * and the default profile.
 */
package com.lorletec.nexdeck.config

import com.lorletec.nexdeck.GridSize
import com.lorletec.nexdeck.Profile
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    val version: Int = 1,
    val server: ServerConfig = ServerConfig(),
    val profiles: List<Profile> = listOf(defaultProfile()),
    val activeProfileId: String = "default",
    val deviceName: String = "Meu PC",
    val minimizeOnClose: Boolean = true,
    val startWithSystem: Boolean = false,
    // id do botão toggle -> estado atual (ligado/desligado)
    val toggleStates: Map<String, Boolean> = emptyMap()
) {
    /**
     * Falls back to the first profile when no id matches; an empty profiles list makes first()
     * throw NoSuchElementException.
     */
    fun activeProfile(): Profile = profiles.firstOrNull { it.id == activeProfileId } ?: profiles.first()
}

@OptIn(ExperimentalUuidApi::class)
fun newId(): String = Uuid.random().toString()

/**
 * Its id matches AppConfig's default activeProfileId, so activeProfile() finds it without the
 * fallback.
 */
fun defaultProfile() = Profile(
    id = "default",
    name = "Principal",
    grid = GridSize(3, 4),
    buttons = listOf()
)
