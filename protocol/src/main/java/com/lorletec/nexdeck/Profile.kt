/*
 * Serializable profile with an id and name, a default 4×5 grid, and an empty button list.
 */
package com.lorletec.nexdeck

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val id: String,
    val name: String,
    val grid: GridSize = GridSize(),
    val buttons: List<ButtonConfig> = emptyList()
)
