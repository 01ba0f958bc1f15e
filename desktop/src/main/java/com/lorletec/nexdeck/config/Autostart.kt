/*
 * Registers or unregisters the program to start at login: an XDG autostart entry on Linux, a
 * script in the Startup folder on Windows and a LaunchAgents plist on macOS. The command runs the
 * current JVM with the current class path and main class.
 */
package com.lorletec.nexdeck.config

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object Autostart {
    private val os = System.getProperty("os.name").lowercase()
    private val home = System.getProperty("user.home")

    /** Where the start entry lives on this OS. */
    fun entry(): Path = when {
        os.contains("win") -> Paths.get(
            System.getenv("APPDATA") ?: "$home\\AppData\\Roaming",
            "Microsoft", "Windows", "Start Menu", "Programs", "Startup", "NexDeck.cmd"
        )
        os.contains("mac") -> Paths.get(home, "Library", "LaunchAgents", "com.lorletec.nexdeck.plist")
        else -> {
            val xdg = System.getenv("XDG_CONFIG_HOME")
            val base = if (!xdg.isNullOrBlank()) Paths.get(xdg) else Paths.get(home, ".config")
            base.resolve("autostart").resolve("nexdeck.desktop")
        }
    }

    fun apply(enabled: Boolean) {
        val file = entry()
        if (!enabled) {
            Files.deleteIfExists(file)
            return
        }
        val command = listOf(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"),
            "com.lorletec.nexdeck.MainKt"
        )
        val text = when {
            os.contains("win") -> "@echo off\r\nstart \"\" " + command.joinToString(" ") { "\"$it\"" } + "\r\n"
            os.contains("mac") -> """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                <plist version="1.0"><dict>
                <key>Label</key><string>com.lorletec.nexdeck</string>
                <key>ProgramArguments</key><array>${command.joinToString("") { "<string>$it</string>" }}</array>
                <key>RunAtLoad</key><true/>
                </dict></plist>
            """.trimIndent() + "\n"
            else -> "[Desktop Entry]\nType=Application\nName=NexDeck\n" +
                "Exec=" + command.joinToString(" ") { "\"" + it.replace("\"", "\\\"") + "\"" } + "\n" +
                "X-GNOME-Autostart-enabled=true\n"
        }
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }
}
