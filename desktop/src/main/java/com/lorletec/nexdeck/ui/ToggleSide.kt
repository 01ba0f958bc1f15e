package com.lorletec.nexdeck.ui

/** Lado de um botão de alternar: ligado ou desligado. */
internal enum class ToggleSide { On, Off }
