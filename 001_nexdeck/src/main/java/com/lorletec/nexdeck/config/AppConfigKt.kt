/*
 * Helpers that create random string ids and the default profile.
 */
@file:JvmName("AppConfigKt")

package com.lorletec.nexdeck.config

import com.lorletec.nexdeck.GridSize
import com.lorletec.nexdeck.Profile
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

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
