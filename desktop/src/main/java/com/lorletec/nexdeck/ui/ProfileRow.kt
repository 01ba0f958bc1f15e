/*
 * One line of the profiles list: the profile's icon and name, and its activate, edit, duplicate
 * and delete actions.
 */
package com.lorletec.nexdeck.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorletec.nexdeck.Profile

/**
 * Holds no state of its own. The caller decides which row is active and whether deleting is
 * allowed, and every button only calls its callback.
 */
@Composable
internal fun ProfileRow(
    profile: Profile,
    active: Boolean,
    canDelete: Boolean,
    onActivate: () -> Unit,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description, so accessibility tools skip it and the row is found
        // by its text.
        Icon(ButtonIcons.forProfile(profile.name), contentDescription = null)
        Spacer(Modifier.width(12.dp))
        // Modifier.weight(1f) gives the name all the width left after the icon and the four
        // buttons, which keeps the buttons at the right edge. The active row gets a suffix, bold
        // text and the primary colour.
        Text(
            if (active) "${profile.name} (ativo)" else profile.name,
            Modifier.weight(1f),
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            color = if (active) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface,
        )
        // Ativar is disabled on the row that is already active, and Excluir whenever canDelete is
        // false. Renomear and Duplicar are always enabled.
        TextButton(onClick = onActivate, enabled = !active) { Text("Ativar") }
        TextButton(onClick = onEdit) { Text("Renomear") }
        TextButton(onClick = onDuplicate) { Text("Duplicar") }
        TextButton(onClick = onDelete, enabled = canDelete) { Text("Excluir") }
    }
}
