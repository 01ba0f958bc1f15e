/*
 * Renders the real ConfigContent for a real ConfigState and NexDeckServer and drives each
 * navigation screen the way a user would. screen builds a server that is not started, opens the
 * requested screen by clicking the nav entry whose content description is its label, runs the test
 * block, and always shuts the server down. Each test then clicks and types through the Portuguese
 * labels and checks two things. Invalid input shows its message and leaves the state untouched,
 * and valid input lands in state.config. waitForIdle comes before reading state, so that the UI's
 * update has been applied.
 */
package com.lorletec.nexdeck.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.lorletec.nexdeck.ButtonConfig
import com.lorletec.nexdeck.ClientMessage
import com.lorletec.nexdeck.Profile
import com.lorletec.nexdeck.config.AppConfig
import com.lorletec.nexdeck.config.Autostart
import com.lorletec.nexdeck.config.ConfigState
import com.lorletec.nexdeck.server.NetworkInfo
import com.lorletec.nexdeck.server.NexDeckServer
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Each screen through the real window content, a real ConfigState (config under target/) and server. */
@OptIn(ExperimentalTestApi::class)
class ConfigWindowTest {
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * One profile "Principal" with a single ctrl+c button labelled "Copiar", which the panels test
     * edits.
     */
    private val state = ConfigState(AppConfig(profiles = listOf(
        Profile("a", "Principal", buttons = listOf(ButtonConfig("c", 0, 0, "Copiar", action = ClientMessage.Hotkey(listOf("ctrl", "c")))))
    ), activeProfileId = "a"))

    /**
     * The server is created unstarted; only the overview test starts it. The finally block shuts
     * it down even when an assertion fails.
     */
    private fun screen(item: NavItem, block: ComposeUiTest.(NexDeckServer) -> Unit) = runComposeUiTest {
        val server = NexDeckServer(port, state)
        try {
            setContent { ConfigContent(server, state) }
            onNodeWithContentDescription(item.label).performClick()
            block(server)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun `overview stops and starts the server`() = screen(NavItem.Overview) { server ->
        server.start()
        onNodeWithText("Servidor ligado").assertExists()
        onNodeWithText("Desligar").performClick()
        onNodeWithText("Servidor desligado").assertExists()
        onNodeWithText("Ligar").performClick()
        onNodeWithText("Servidor ligado").assertExists()
        assertTrue(server.isRunning)
    }

    @Test
    fun `panels refuse an invalid url and save a valid one`() = screen(NavItem.Panels) {
        onNodeWithText("Linhas").performTextClearance()
        onNodeWithText("Linhas").performTextInput("0")
        onNodeWithText("Aplicar").performClick()
        // A grid with zero rows is rejected with a message.
        onNodeWithText("Linhas e colunas precisam ser números maiores que zero").assertExists()
        onNodeWithText("Copiar").performClick()
        onNodeWithText("Ação: Atalho").performClick()
        onNodeWithText("URL").performClick()
        onNodeWithText("URL").performTextInput("ftp://x")
        onNodeWithText("Salvar").performClick()
        onNodeWithText("URL precisa começar com http:// ou https://").assertExists()
        // The refused ftp URL must leave the stored action unchanged.
        assertEquals(ClientMessage.Hotkey(listOf("ctrl", "c")), state.activeProfile.buttons.single().action)
        onNodeWithText("URL").performTextClearance()
        onNodeWithText("URL").performTextInput("https://example.org")
        onNodeWithText("Salvar").performClick()
        waitForIdle()
        assertEquals(ClientMessage.OpenUrl("https://example.org"), state.activeProfile.buttons.single().action)
    }

    @Test
    fun `profiles are added, renamed, duplicated and deleted after confirming`() = screen(NavItem.Profiles) {
        onNodeWithText("Novo perfil").performClick()
        onNodeWithText("Nome").performTextInput("Som")
        onNodeWithText("Mídia — Controles de player e volume").performClick()
        onNodeWithText("Criar").performClick()
        waitForIdle()
        // The media template fills the new profile with 7 buttons.
        assertEquals(7, state.config.profiles.single { it.name == "Som" }.buttons.size)
        // Index 1 is the second profile's button, the new "Som", since "Principal" is listed
        // first.
        onAllNodesWithText("Renomear")[1].performClick()
        onNodeWithText("Nome").performTextClearance()
        // An empty name disables saving instead of showing an error.
        onNodeWithText("Salvar").assertIsNotEnabled()
        onNodeWithText("Nome").performTextInput("Música")
        onNodeWithText("Salvar").performClick()
        onAllNodesWithText("Duplicar")[1].performClick()
        waitForIdle()
        // The duplicate is appended after the list with " (cópia)" added to its name.
        assertEquals(listOf("Principal", "Música", "Música (cópia)"), state.config.profiles.map { it.name })
        onAllNodesWithText("Excluir")[2].performClick()
        // Three profiles give three "Excluir" buttons. A fourth appearing after the click is the
        // confirmation, and the profile is not yet gone.
        onAllNodesWithText("Excluir").fetchSemanticsNodes().size.let { assertEquals(4, it) }
        // Clicking the confirming button removes the third profile, leaving two.
        onAllNodesWithText("Excluir")[3].performClick()
        waitForIdle()
        assertEquals(2, state.config.profiles.size)
    }

    @Test
    fun `connect shows the pairing address`() = screen(NavItem.Connect) {
        val ip = NetworkInfo.localIpv4()
        // Hosts with no usable IPv4 address show a notice instead of the address. Otherwise the
        // address combines that IP with this test's port.
        if (ip == null) onNodeWithText("Nenhum endereço", substring = true).assertExists()
        else onNodeWithText("Endereço: $ip:$port").assertExists()
    }

    @Test
    fun `settings save the port, refuse a non-number and register the start with the system`() = screen(NavItem.Settings) {
        onNodeWithText("Porta").performTextClearance()
        onNodeWithText("Porta").performTextInput("abc")
        // Index 1 is the second "Salvar" on the settings screen, the one that saves the port.
        onAllNodesWithText("Salvar")[1].performClick()
        onNodeWithText("Porta inválida: informe um número").assertExists()
        onNodeWithText("Porta").performTextClearance()
        onNodeWithText("Porta").performTextInput("9100")
        onAllNodesWithText("Salvar")[1].performClick()
        waitForIdle()
        assertEquals(9100, state.config.server.port)
        // The second toggleable node on the screen is the start-with-system switch.
        val autostart = onAllNodes(isToggleable())[1]
        autostart.performClick()
        waitForIdle()
        // Turning it on both sets the config flag and creates the autostart entry file, and
        // turning it off removes the file.
        assertTrue(state.config.startWithSystem && Files.exists(Autostart.entry()))
        autostart.performClick()
        waitForIdle()
        assertFalse(Files.exists(Autostart.entry()))
    }
}
