/*
 * Checks that ActionExecutor turns each kind of ClientMessage into an Ack or an Error, and that
 * the key-name tables resolve as expected. The stub programs on PATH append their command lines to
 * the file named by NEXDECK_STUB_LOG. This lets the second test read back exactly which external
 * commands a URL and a media key started. The helpers ok and fails wrap executor.execute, so each
 * line of a test is one message and its expected outcome.
 */
package com.lorletec.nexdeck.server

import com.lorletec.nexdeck.ClientMessage
import com.lorletec.nexdeck.ServerMessage
import java.nio.file.Files
import java.nio.file.Paths
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs under Xvfb with stubs/ first on PATH (see the surefire settings in the pom). */
class ActionExecutorTest {
    private val executor = ActionExecutor()
    /**
     * Throws at construction if NEXDECK_STUB_LOG is unset, because Paths.get rejects null, so
     * every test here needs the surefire environment.
     */
    private val log = Paths.get(System.getenv("NEXDECK_STUB_LOG"))

    /**
     * Passing msg.toString() as the assertion message makes a failure name the message that
     * produced it.
     */
    private fun ok(msg: ClientMessage) = assertEquals(ServerMessage.Ack(), executor.execute(msg), msg.toString())
    private fun fails(msg: ClientMessage) = assertTrue(executor.execute(msg) is ServerMessage.Error, msg.toString())

    @Test
    fun `keys, clicks, text and programs run or answer an error`() {
        ok(ClientMessage.Hotkey(listOf("shift", "a")))
        // An unknown key name in a hotkey must give an Error rather than press the known keys
        // only.
        fails(ClientMessage.Hotkey(listOf("ctrl", "nokey")))
        ok(ClientMessage.MouseClick("middle"))
        fails(ClientMessage.MouseClick("sideways"))
        // Non-ASCII text must be typed without error.
        ok(ClientMessage.TextInput("olá"))
        ok(ClientMessage.LaunchApp("true"))
        fails(ClientMessage.LaunchApp("/no/such/program"))
        // The executor alone answers Error to SwitchProfile, while NexDeckServerTest shows the
        // server acknowledging the same message.
        fails(ClientMessage.SwitchProfile("a"))
    }

    @Test
    fun `urls open through xdg-open and Linux media keys through ydotool`() {
        // Deleting the log first leaves only this test's commands in it, so the exact two-line
        // list below can be compared.
        Files.deleteIfExists(log)
        ok(ClientMessage.OpenUrl("https://example.org"))
        ok(ClientMessage.MediaKey("volumeup"))
        fails(ClientMessage.MediaKey("warp"))
        // The refused "warp" key writes nothing, so only two lines appear; "115:1 115:0" is a
        // press and then a release of the code volumeup maps to.
        assertEquals(listOf("xdg-open https://example.org", "ydotool key 115:1 115:0"), Files.readAllLines(log))
    }

    @Test
    fun `key names map to AWT and kernel codes`() {
        // Surrounding spaces and letter case are ignored, so " C " resolves like "c".
        assertEquals(java.awt.event.KeyEvent.VK_C, KeyMapping.resolve(" C "))
        assertEquals(java.awt.event.KeyEvent.VK_F12, KeyMapping.resolve("f12"))
        assertEquals(29, YdotoolKeymap.resolve("Ctrl"))
        assertEquals(109, YdotoolKeymap.resolve("PgDn"))
        // Both resolvers must throw on a name they do not know, rather than return a default code.
        listOf<(String) -> Int>(KeyMapping::resolve, YdotoolKeymap::resolve).forEach { resolve ->
            assertTrue(runCatching { resolve("-") }.isFailure)
        }
        assertEquals("nexdeck://pair?host=10.0.0.2&port=8765", NetworkInfo.pairUri("10.0.0.2", 8765))
    }
}
