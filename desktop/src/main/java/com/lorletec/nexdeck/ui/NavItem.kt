/*
 * Lists navigation destinations, each pairing a Portuguese label with a filled Material icon.
 * Iteration follows declaration order, so Overview comes first and Settings last.
 */
package com.lorletec.nexdeck.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Itens de navegação, com rótulo e ícone. */
enum class NavItem(val label: String, val icon: ImageVector) {
    /**
     * Ordinal 0, so reordering entries changes navigation order.
     */
    Overview("Visão geral", Icons.Default.Dashboard),
    Panels("Painéis", Icons.Default.GridView),
    Profiles("Perfis", Icons.Default.Folder),
    Connect("Conectar", Icons.Default.QrCode),
    Settings("Configurações", Icons.Default.Settings),
}
