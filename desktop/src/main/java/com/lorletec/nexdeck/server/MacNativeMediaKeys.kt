/*
 * Sends macOS media key presses by compiling a small Swift helper once into a temp directory that
 * only this user can write, made for this process, and then running it with a numeric key code.
 * pressMediaKey turns the key name into a code, makes sure the binary exists, runs it and waits for
 * it to finish. The object lock serializes the existence check and the compile.
 */
package com.lorletec.nexdeck.server

object MacNativeMediaKeys {

    private const val NX_KEYTYPE_PLAY = 16
    private const val NX_KEYTYPE_NEXT = 17
    private const val NX_KEYTYPE_PREVIOUS = 18
    private const val NX_KEYTYPE_FAST = 19
    private const val NX_KEYTYPE_REWIND = 20

    // Pasta privada (só o dono escreve), criada no primeiro uso, e caminho do binário gerado
    private val helperDir by lazy { java.nio.file.Files.createTempDirectory("NexDeck").toFile() }
    private val binaryFile by lazy { java.io.File(helperDir, "NexDeckMediaKeySender") }

    /**
     * Compila o binário Swift na primeira execução
     */
    @Synchronized
    private fun ensureBinaryCompiled() {
        // Only existence is checked, so the binary is compiled once for this process.
        if (binaryFile.exists()) return

        // The helper exits with status 1 unless its first argument parses as an integer; otherwise
        // it posts a key-down event and then a key-up event for that code.
        val swiftCode = """
            import Cocoa
            let arguments = CommandLine.arguments
            guard arguments.count > 1, let keyCode = Int32(arguments[1]) else { exit(1) }
            func postMediaKey(key: Int32, down: Bool) {
                let flags = down ? 0xa00 : 0xb00
                let data1 = (key << 16) | ((down ? 0xa : 0xb) << 8)
                if let event = NSEvent.otherEvent(
                    with: .systemDefined, location: .zero,
                    modifierFlags: NSEvent.ModifierFlags(rawValue: UInt(flags)),
                    timestamp: 0, windowNumber: 0, context: nil,
                    subtype: 8, data1: Int(data1), data2: -1
                ) { event.cgEvent?.post(tap: .cghidEventTap) }
            }
            postMediaKey(key: keyCode, down: true)
            postMediaKey(key: keyCode, down: false)
        """.trimIndent()

        val swiftFile = java.io.File(helperDir, "MediaKeySender.swift")
        swiftFile.writeText(swiftCode)

        val compileProcess = ProcessBuilder(
            "swiftc", "-o", binaryFile.absolutePath, swiftFile.absolutePath
        ).redirectErrorStream(true).start()

        // The merged output is read to the end before waitFor, so the compiler cannot block on a
        // full pipe.
        val output = compileProcess.inputStream.bufferedReader().readText()
        val exitCode = compileProcess.waitFor()

        if (exitCode != 0) {
            println("[NexDeck] ⚠️ Falha ao compilar Swift: $output")
            throw RuntimeException("Não foi possível compilar o helper Swift.")
        }

        binaryFile.setExecutable(true)
    }

    fun pressMediaKey(key: String): Boolean {
        // For example, "MEDIA_PLAY_PAUSE" becomes "media_play_pause", then "mediaplaypause", then
        // "playpause", which maps to 16.
        val mappedKey = key.lowercase().replace("_", "").replace("media", "")
        // An unrecognized name returns false before any process is started.
        val keyCode = when (mappedKey) {
            "play", "playpause", "stop" -> NX_KEYTYPE_PLAY
            "next", "nexttrack" -> NX_KEYTYPE_NEXT
            "prev", "previous" -> NX_KEYTYPE_PREVIOUS
            "volup", "volumeup", "up" -> 0
            "voldown", "volumedown", "down" -> 1
            "mute", "volumemute" -> 7
            else -> return false
        }

        // A failed compile, a missing swiftc or a launch error is logged here and reported as
        // false.
        return try {
            ensureBinaryCompiled()
            val process = ProcessBuilder(binaryFile.absolutePath, keyCode.toString()).start()
            // Blocks until the helper exits, and counts only exit status 0 as success.
            process.waitFor() == 0
        } catch (e: Exception) {
            println("[NexDeck] ⚠️ Falha ao executar helper Swift: ${e.message}")
            false
        }
    }
}
