/*
 * Declares two dialog modes, Simple and Toggle, carrying no data.
 */
package com.lorletec.nexdeck.ui

internal enum class DialogMode { Simple, Toggle }
