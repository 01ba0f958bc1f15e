/*
 * Keeps the app's AppConfig as JSON in a per-OS config directory, which is created when the object
 * is first used. load decodes the file if it exists; if not, it writes and returns defaults
 * through save. Both load and save catch every Throwable and print it rather than rethrowing. load
 * then copies an unreadable file to config.json.bak and hands back a fresh AppConfig, so callers
 * never see an exception and the next save loses no data.
 */
package com.lorletec.nexdeck.config

import com.lorletec.nexdeck.nexJson
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

object ConfigStore {
    private val configDir: Path = detectConfigDir()
    private val configFile: Path = configDir.resolve("config.json")
    private val backupFile: Path = configDir.resolve("config.json.bak")

    init {
        Files.createDirectories(configDir)
    }

    /**
     * A corrupt file is left on disk, because only the missing-file branch calls save, and a copy
     * is kept in config.json.bak, because the next edit saves over it.
     */
    fun load(): AppConfig = try {
        if (Files.exists(configFile)) {
            val raw = Files.readString(configFile)
            nexJson.decodeFromString(AppConfig.serializer(), raw)
        } else {
            val defaults = AppConfig()
            save(defaults)
            defaults
        }
    } catch (t: Throwable) {
        println("[NexDeck] Falha lendo config (${t.message}), usando padrão; cópia em $backupFile")
        runCatching { Files.copy(configFile, backupFile, StandardCopyOption.REPLACE_EXISTING) }
        AppConfig()
    }

    fun save(config: AppConfig) {
        try {
            val payload = nexJson.encodeToString(AppConfig.serializer(), config)
            Files.writeString(configFile, payload)
        } catch (t: Throwable) {
            println("[NexDeck] Falha salvando config: ${t.message}")
        }
    }

    fun path(): Path = configFile

    private fun detectConfigDir(): Path {
        val osName = System.getProperty("os.name").lowercase()
        val home = System.getProperty("user.home")
        return when {
            osName.contains("win") -> {
                // If APPDATA is unset, this falls back to home\AppData\Roaming.
                val appData = System.getenv("APPDATA") ?: "$home\\AppData\\Roaming"
                Paths.get(appData, "NexDeck")
            }
            osName.contains("mac") -> {
                Paths.get(home, "Library", "Application Support", "NexDeck")
            }
            else -> {
                val xdg = System.getenv("XDG_CONFIG_HOME")
                // A blank XDG_CONFIG_HOME is treated as unset, giving ~/.config/nexdeck.
                if (!xdg.isNullOrBlank()) Paths.get(xdg, "nexdeck")
                else Paths.get(home, ".config", "nexdeck")
            }
        }
    }
}
