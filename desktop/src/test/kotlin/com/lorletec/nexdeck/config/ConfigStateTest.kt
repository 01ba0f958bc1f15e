/*
 * Tests ConfigState edits and ConfigStore file handling. Each test builds a ConfigState from an
 * in-memory AppConfig, applies edits, and checks both the in-memory config and what
 * ConfigStore.load() reads back from the file at ConfigStore.path(). The tests share that one
 * file. The last test deletes it first so it can see how a missing, corrupt or extended file is
 * read.
 */
package com.lorletec.nexdeck.config

import com.lorletec.nexdeck.ButtonConfig
import com.lorletec.nexdeck.ClientMessage
import com.lorletec.nexdeck.GridSize
import com.lorletec.nexdeck.Profile
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConfigStateTest {
    /**
     * Each call gets a fresh newId(), so two buttons put in the same cell differ by id as well as
     * label. The grid test therefore shows that replacement goes by cell, not by id.
     */
    private fun button(row: Int, col: Int, label: String = "x") =
        ButtonConfig(newId(), row, col, label, action = ClientMessage.MediaKey("play"))

    @Test
    fun `profile edits keep at least one profile and a valid active one, and are saved`() {
        // The active profile b is deleted first, so the state must fall back to a, the only one
        // left.
        val state = ConfigState(AppConfig(profiles = listOf(Profile("a", "A"), Profile("b", "B")), activeProfileId = "b"))
        val seen = mutableListOf<AppConfig>()
        state.onChange { seen += it }
        state.deleteProfile("b")
        assertEquals(listOf("a"), state.config.profiles.map { it.id })
        assertEquals("a", state.config.activeProfileId)
        // Deleting the only profile must still leave exactly one; the check does not say which
        // one.
        state.deleteProfile("a")
        assertEquals(1, state.config.profiles.size)
        state.addProfile("Mídia", ProfileTemplate.Media)
        val media = state.config.profiles.last()
        assertEquals(7, media.buttons.size)
        // The Media template gives 7 buttons. The copy takes the name plus " (cópia)" and new
        // button ids, none shared with the source.
        val copyId = state.duplicateProfile(media.id)!!
        val copy = state.config.profiles.first { it.id == copyId }
        assertEquals("Mídia (cópia)", copy.name)
        assertTrue(copy.buttons.map { it.id }.none { id -> media.buttons.any { it.id == id } })
        assertNull(state.duplicateProfile("nope"))
        state.renameProfile(copyId, "Outro")
        // After the rename the file matches memory, which shows that the edits are saved as they
        // happen.
        assertEquals(state.config, ConfigStore.load())
        // Six edit calls give five notifications, so one of them, either the unknown-id duplicate
        // or the delete of the only profile, ends without notifying.
        assertEquals(5, seen.size)
    }

    @Test
    fun `grid and button edits replace by cell and drop what no longer fits`() {
        val state = ConfigState(AppConfig(profiles = listOf(Profile("a", "A", GridSize(3, 3)))))
        state.upsertButton("a", button(0, 0, "um"))
        // A second upsert at 0,0 replaces "um" instead of adding a second button in that cell.
        state.upsertButton("a", button(0, 0, "dois"))
        state.upsertButton("a", button(2, 2))
        assertEquals(listOf("dois", "x"), state.activeProfile.buttons.map { it.label })
        // Shrinking to 2 rows drops the button at row 2, column 2 because row index 2 no longer
        // exists. The button at 0,0 stays.
        state.setGrid("a", 2, 4)
        assertEquals(GridSize(2, 4), state.activeProfile.grid)
        assertEquals(listOf("dois"), state.activeProfile.buttons.map { it.label })
        state.removeButton("a", 0, 0)
        assertTrue(state.activeProfile.buttons.isEmpty())
        state.setToggleState("t", true)
        state.setPort(9000)
        assertEquals(9000, ConfigStore.load().server.port)
    }

    @Test
    fun `a missing config file is created with defaults and a corrupt one is read as defaults and kept in a copy`() {
        // Both the config and its backup are removed so the test starts with no file.
        Files.deleteIfExists(ConfigStore.path())
        Files.deleteIfExists(ConfigStore.path().resolveSibling("config.json.bak"))
        // Loading with no file returns the defaults and writes the file.
        assertEquals(AppConfig(), ConfigStore.load())
        assertTrue(Files.exists(ConfigStore.path()))
        assertEquals("default", ConfigStore.load().activeProfile().id)
        // A corrupt file reads as defaults, but loading leaves its bytes untouched.
        Files.writeString(ConfigStore.path(), "{corrompido")
        assertEquals(AppConfig(), ConfigStore.load())
        assertEquals("{corrompido", Files.readString(ConfigStore.path()))
        // The next save copies the corrupt text to config.json.bak before writing.
        ConfigState(ConfigStore.load()).setPort(9001)
        assertEquals("{corrompido", Files.readString(ConfigStore.path().resolveSibling("config.json.bak")))
        // The unknown "extra" key is ignored through nexJson, and fields that are left out take
        // their defaults.
        Files.writeString(ConfigStore.path(), """{"deviceName":"PC","extra":true}""")
        assertEquals("PC", ConfigStore.load().deviceName)
    }
}
