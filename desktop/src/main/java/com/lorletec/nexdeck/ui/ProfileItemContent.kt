/*
 * Renders the profile row at a list index and wires each row action either to ConfigState calls or
 * to two shared MutableState holders. Edit and delete only store the profile in those holders, so
 * whatever reads editing or pendingDelete must act on it; activate and duplicate call state
 * directly.
 */
package com.lorletec.nexdeck.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorletec.nexdeck.Profile
import com.lorletec.nexdeck.config.ConfigState

/**
 * Item da lista de perfis: uma linha com o perfil na posição `index` e as ações de
 * ativar, editar, duplicar e excluir.
 */
internal class ProfileItemContent(
    private val items: List<Profile>,
    private val state: ConfigState,
    private val editing: MutableState<Profile?>,
    private val pendingDelete: MutableState<Profile?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val profile = items[index]
        ProfileRow(
            profile = profile,
            active = profile.id == state.config.activeProfileId,
            canDelete = state.config.profiles.size > 1,
            onActivate = { state.setActiveProfile(profile.id) },
            onEdit = { editing.value = profile },
            onDuplicate = { state.duplicateProfile(profile.id) },
            onDelete = { pendingDelete.value = profile },
        )
    }
}
