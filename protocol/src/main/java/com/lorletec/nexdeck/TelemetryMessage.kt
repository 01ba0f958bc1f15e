/*
 * Holds one snapshot of host CPU, memory, disk, network and uptime figures as a serializable
 * server message.
 */
package com.lorletec.nexdeck

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under polymorphic encoding, the "telemetry" serial name marks this subtype; temperatureC has a
 * default, so input may omit it and it decodes as null.
 */
@Serializable
@SerialName("telemetry")
data class TelemetryMessage(
    val cpuPercent: Float,
    val ramUsedMb: Long,
    val ramTotalMb: Long,
    val diskUsedGb: Long,
    val diskTotalGb: Long,
    val netDownKbps: Float,
    val netUpKbps: Float,
    val temperatureC: Float? = null,
    val uptimeSeconds: Long,
) : ServerMessage()
