/*
 * Names the starter layouts a profile can be built from, each with a Portuguese display name and
 * description text.
 */
package com.lorletec.nexdeck.config

enum class ProfileTemplate(val displayName: String, val description: String) {
    Empty("Vazio", "Nenhum botão pré-configurado"),
    Media("Mídia", "Controles de player e volume"),
    System("Sistema", "Atalhos comuns (copiar, colar, salvar...)"),
    Essential("Essencial", "Mix de mídia, produtividade e sistema"),
    Streamer("Streamer", "OBS + Discord: cenas, gravação, mute")
}
