/*
 * Runs a Compose desktop application that builds one shared configuration state and a server on
 * its configured port, starts the server once, and shows a configuration window plus, where
 * supported, a tray icon. The tray menu and the window's close handler both control the server,
 * and both quit paths shut the server down before exiting. Window visibility is Compose state, so
 * tray actions recompose the window back in.
 */
package com.lorletec.nexdeck

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import com.lorletec.nexdeck.config.ConfigState
import com.lorletec.nexdeck.server.NexDeckServer
import com.lorletec.nexdeck.ui.ConfigWindow

fun main() = application {
    val configState = remember { ConfigState() }
    // Remembered, so the port is read only at first composition; later port changes do not
    // recreate the server.
    val server = remember { NexDeckServer(configState.config.server.port, configState) }

    var windowVisible by remember { mutableStateOf(true) }

    // The constant Unit key runs this start only once, not on each recomposition.
    LaunchedEffect(Unit) {
        server.start()
    }

    if (isTraySupported) {
        Tray(
            icon = painterResource("icon.png"),
            state = rememberTrayState(),
            tooltip = "NexDeck",
            onAction = { windowVisible = true },
            menu = {
                Item("Mostrar janela", onClick = { windowVisible = true })
                Separator()
                Item("Ligar servidor", enabled = !server.isRunning, onClick = { server.start() })
                Item("Desligar servidor", enabled = server.isRunning, onClick = { server.stop() })
                Separator()
                Item("Sair", onClick = {
                    server.shutdown()
                    exitApplication()
                })
            }
        )
    }

    // Hiding removes the window from composition while the server keeps running.
    if (windowVisible) {
        ConfigWindow(
            server = server,
            configState = configState,
            onCloseRequest = {
                // Hide to the tray when possible and configured, otherwise quit
                if (isTraySupported && configState.config.minimizeOnClose) {
                    windowVisible = false
                } else {
                    server.shutdown()
                    exitApplication()
                }
            }
        )
    }
}
