/*
 * The one Json instance used for the protocol messages and for the config file.
 */
package com.lorletec.nexdeck

import kotlinx.serialization.json.Json

/** Unknown keys are ignored, so a message or config with an extra field still reads. */
val nexJson: Json = Json { ignoreUnknownKeys = true }
