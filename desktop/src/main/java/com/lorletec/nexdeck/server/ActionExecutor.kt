/*
 * Runs the actions a phone sends on this PC and answers each with Ack or Error; it never throws.
 * Keys and clicks go through java.awt.Robot, text through the clipboard and the paste shortcut,
 * media keys through KeyMapping on Windows, MacNativeMediaKeys on macOS and ydotool on Linux.
 */
package com.lorletec.nexdeck.server

import com.lorletec.nexdeck.ClientMessage
import com.lorletec.nexdeck.ServerMessage
import java.awt.Desktop
import java.awt.Robot
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.InputEvent
import java.net.URI

class ActionExecutor {
    private val os = System.getProperty("os.name").lowercase()
    private val isWindows = os.contains("win")
    private val isMac = os.contains("mac")
    private val robot: Robot by lazy { Robot().apply { autoDelay = 20 } }

    fun execute(msg: ClientMessage): ServerMessage = try {
        when (msg) {
            is ClientMessage.Hotkey -> pressKeys(msg.keys.map { KeyMapping.resolve(it) })
            is ClientMessage.TextInput -> {
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(msg.text), null)
                pressKeys(listOf(KeyMapping.resolve(if (isMac) "cmd" else "ctrl"), KeyMapping.resolve("v")))
            }
            is ClientMessage.LaunchApp -> ProcessBuilder(listOf(msg.path) + msg.args).start()
            is ClientMessage.OpenUrl -> openUrl(msg.url)
            is ClientMessage.MouseClick -> click(msg.button)
            is ClientMessage.MediaKey -> mediaKey(msg.key)
            else -> throw IllegalArgumentException("Ação não suportada aqui: ${msg::class.simpleName}")
        }
        ServerMessage.Ack()
    } catch (t: Throwable) {
        ServerMessage.Error(t.message ?: t::class.simpleName ?: "Erro")
    }

    /** Nothing is held between actions, so there is nothing to release. */
    fun shutdown() {}

    /** Presses the keys in order and releases them in reverse order. */
    private fun pressKeys(codes: List<Int>) {
        codes.forEach { robot.keyPress(it) }
        codes.asReversed().forEach { robot.keyRelease(it) }
    }

    private fun click(button: String) {
        val mask = when (button.lowercase()) {
            "left" -> InputEvent.BUTTON1_DOWN_MASK
            "middle" -> InputEvent.BUTTON2_DOWN_MASK
            "right" -> InputEvent.BUTTON3_DOWN_MASK
            else -> throw IllegalArgumentException("Botão desconhecido: '$button'")
        }
        robot.mousePress(mask)
        robot.mouseRelease(mask)
    }

    private fun openUrl(url: String) {
        val uri = URI(url)
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri)
            return
        }
        val command = when {
            isWindows -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
            isMac -> listOf("open", url)
            else -> listOf("xdg-open", url)
        }
        run(command)
    }

    private fun mediaKey(key: String) {
        when {
            isWindows -> pressKeys(listOf(KeyMapping.resolve(key)))
            isMac -> if (!MacNativeMediaKeys.pressMediaKey(key)) {
                throw IllegalArgumentException("Tecla de mídia falhou: '$key'")
            }
            else -> {
                val code = YdotoolKeymap.resolve(key)
                run(listOf("ydotool", "key", "$code:1", "$code:0"))
            }
        }
    }

    private fun run(command: List<String>) {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText().trim()
        val code = process.waitFor()
        if (code != 0) throw IllegalStateException("${command.first()} falhou ($code): $output")
    }
}
