/*
 * Holds the app configuration as Compose observable state and routes every public edit through one
 * private mutate step, which swaps in a new AppConfig built by copy, saves it through ConfigStore
 * and then calls each registered listener. Profile and button edits rebuild the profile list with
 * map and filter instead of changing it in place. Buttons inside a profile are keyed by their grid
 * cell (row, col).
 */
package com.lorletec.nexdeck.config

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorletec.nexdeck.ButtonConfig
import com.lorletec.nexdeck.GridSize
import com.lorletec.nexdeck.Profile
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Reactive wrapper around [AppConfig]. UI observes [config]; editing
 * functions update it and persist. Notifies [listeners] on every change so
 * non-Compose code can react as well.
 */
class ConfigState(initial: AppConfig = ConfigStore.load()) {
    /**
     * The private setter means config only changes through mutate, so saving and listener calls
     * cannot be skipped.
     */
    var config: AppConfig by mutableStateOf(initial)
        private set

    /**
     * A copy-on-write list lets a listener register or remove listeners while forEach is running,
     * because iteration walks a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<(AppConfig) -> Unit>()

    fun onChange(listener: (AppConfig) -> Unit) { listeners.add(listener) }
    fun removeOnChange(listener: (AppConfig) -> Unit) { listeners.remove(listener) }

    /**
     * State is assigned first, then saved, then passed to listeners; if ConfigStore.save throws,
     * the new value is already in state but no listener is called.
     */
    private inline fun mutate(block: (AppConfig) -> AppConfig) {
        config = block(config)
        ConfigStore.save(config)
        listeners.forEach { it(config) }
    }

    val activeProfile: Profile get() = config.activeProfile()

    // --- Profiles ------------------------------------------------------------

    fun addProfile(name: String, template: ProfileTemplate = ProfileTemplate.Empty) {
        val profile = template.build(name)
        mutate { cfg -> cfg.copy(profiles = cfg.profiles + profile) }
    }

    fun setActiveProfile(id: String) {
        // The id is stored as given, with no check here that a profile with that id exists.
        mutate { cfg -> cfg.copy(activeProfileId = id) }
    }

    fun renameProfile(id: String, newName: String) {
        mutate { cfg ->
            cfg.copy(profiles = cfg.profiles.map { if (it.id == id) it.copy(name = newName) else it })
        }
    }

    fun deleteProfile(id: String) {
        mutate { cfg ->
            if (cfg.profiles.size <= 1) return@mutate cfg
            val remaining = cfg.profiles.filterNot { it.id == id }
            // Example: profiles [A, B, C] with B active, deleting B leaves [A, C] with A active;
            // an unknown id leaves both the list and the active id unchanged.
            val newActive = if (cfg.activeProfileId == id) remaining.first().id else cfg.activeProfileId
            cfg.copy(profiles = remaining, activeProfileId = newActive)
        }
    }

    fun duplicateProfile(sourceId: String): String? {
        // Reads the current config before mutate and returns null for an unknown source id.
        val source = config.profiles.find { it.id == sourceId } ?: return null
        val newProfileId = newId()
        // Regenera os ids dos botões da cópia.
        val copiedButtons = source.buttons.map { btn -> btn.copy(id = newId()) }
        val copy = source.copy(
            id = newProfileId,
            name = "${source.name} (cópia)",
            buttons = copiedButtons
        )
        mutate { cfg -> cfg.copy(profiles = cfg.profiles + copy) }
        return newProfileId
    }

    fun setGrid(profileId: String, rows: Int, cols: Int) {
        mutate { cfg ->
            cfg.copy(profiles = cfg.profiles.map { p ->
                if (p.id != profileId) return@map p
                // Drop buttons that no longer fit.
                val kept = p.buttons.filter { it.row < rows && it.col < cols }
                p.copy(grid = GridSize(rows, cols), buttons = kept)
            })
        }
    }

    fun upsertButton(profileId: String, button: ButtonConfig) {
        mutate { cfg ->
            cfg.copy(profiles = cfg.profiles.map { p ->
                if (p.id != profileId) return@map p
                // Any button already in the same cell is replaced, and the new one is appended at
                // the end of the list.
                val without = p.buttons.filterNot { it.row == button.row && it.col == button.col }
                p.copy(buttons = without + button)
            })
        }
    }

    fun removeButton(profileId: String, row: Int, col: Int) {
        mutate { cfg ->
            cfg.copy(profiles = cfg.profiles.map { p ->
                if (p.id != profileId) return@map p
                p.copy(buttons = p.buttons.filterNot { it.row == row && it.col == col })
            })
        }
    }

    // --- Settings ------------------------------------------------------------

    fun setDeviceName(name: String) = mutate { it.copy(deviceName = name) }
    /**
     * The port is stored without any range check.
     */
    fun setPort(port: Int) = mutate { it.copy(server = it.server.copy(port = port)) }
    fun setMinimizeOnClose(value: Boolean) = mutate { it.copy(minimizeOnClose = value) }
    fun setStartWithSystem(value: Boolean) = mutate { it.copy(startWithSystem = value) }
    fun setToggleState(buttonId: String, value: Boolean) = mutate {
        // Adding the pair overwrites any earlier entry for the same buttonId.
        it.copy(toggleStates = it.toggleStates + (buttonId to value))
    }
}
