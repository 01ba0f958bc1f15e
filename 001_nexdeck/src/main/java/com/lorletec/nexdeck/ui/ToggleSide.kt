package com.lorletec.nexdeck.ui

/** Lado de um botão de alternar: ligado ou desligado. */
private enum class ToggleSide { On, Off }
