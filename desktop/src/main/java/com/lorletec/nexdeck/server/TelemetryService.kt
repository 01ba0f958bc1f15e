/*
 * Periodically samples host metrics through OSHI and hands each TelemetryMessage to onSample.
 * start launches one loop in the given scope: it runs collect on the IO dispatcher, delivers the
 * result, then waits intervalMs, and stop cancels the loop. The disk cache and network counters
 * are plain fields read and written only by collect and sampleNetwork, which carry values from one
 * sample to the next. A failed sample is logged and skipped, while a missing individual sensor
 * falls back to null or zero.
 */
package com.lorletec.nexdeck.server

import com.lorletec.nexdeck.TelemetryMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import oshi.SystemInfo
import org.slf4j.LoggerFactory

/**
 * Coleta métricas de hardware via OSHI e emite um `TelemetryMessage` a cada
 * intervalo configurável (padrão 2s). A coleta roda em background dentro do
 * scope fornecido.
 *
 * Campos sem sensor no host (ex.: `temperatureC`) ficam `null`. Throughput de rede
 * é derivado do contador acumulado entre amostras consecutivas.
 */
class TelemetryService(
    private val scope: CoroutineScope,
    private val intervalMs: Long = 2_000,
    private val onSample: (TelemetryMessage) -> Unit,
) {
    private val log = LoggerFactory.getLogger("Telemetry")
    private val systemInfo = SystemInfo()
    private val hardware = systemInfo.hardware
    private val os = systemInfo.operatingSystem
    private var job: Job? = null

    // Estado para cálculo de throughput entre amostras.
    private var lastNetSampleMs = 0L
    private var lastBytesRecv = 0L
    private var lastBytesSent = 0L
    // Cache de disco.
    private var cachedDiskUsedGb = 0L
    private var cachedDiskTotalGb = 0L
    private var lastDiskUpdateMs = 0L

    /**
     * True only while the launched job is active; it is false after stop or after the scope is
     * cancelled.
     */
    fun isRunning(): Boolean = job?.isActive == true

    fun start() {
        // Prevents a second loop from starting; calling start after stop creates a fresh job.
        if (isRunning()) return
        job = scope.launch {
            log.info("Telemetry iniciado (interval=${intervalMs}ms)")
            while (isActive) {
                try {
                    // collect blocks for about a second inside the CPU load call, so the real
                    // period is intervalMs plus collection time, about 3 s with the default.
                    val sample = withContext(Dispatchers.IO) { collect() }
                    onSample(sample)
                } catch (t: Throwable) {
                    // An exception from collect or onSample only drops this sample, and the loop
                    // continues.
                    log.warn("Falha ao coletar telemetria: ${t.message}")
                }
                delay(intervalMs)
            }
        }
    }

    fun stop() {
        // The network and disk state is not reset here, so after a restart the first rate is
        // averaged over the whole gap since the last sample.
        job?.cancel()
        job = null
    }

    // A collect still blocking after stop finishes before the one of a new start begins.
    @Synchronized
    private fun collect(): TelemetryMessage {
        // CPU
        val cpuLoad = hardware.processor.getSystemCpuLoad(1000)
        // The load fraction is scaled to percent and clamped to 0–100.
        val cpuPercent = (cpuLoad * 100).toFloat().coerceIn(0f, 100f)

        // RAM
        val mem = hardware.memory
        val ramTotalMb = mem.total / 1024 / 1024
        // Integer division truncates: for example, 8,589,934,592 bytes gives 8192 MB.
        val ramUsedMb = (mem.total - mem.available) / 1024 / 1024

        // Disco — atualizado no máximo a cada 30s.
        val now = System.currentTimeMillis()
        // lastDiskUpdateMs starts at 0, so the first collect always reads disks. A failed read
        // leaves the timestamp unchanged, so the next sample retries while the old cached values,
        // initially 0, are sent.
        if (now - lastDiskUpdateMs > 30_000) {
            try {
                val fileStores = os.fileSystem.fileStores
                val totalBytes = fileStores.sumOf { it.totalSpace }
                // Sums over every file store, and truncation to whole GB reports anything under 1
                // GB as 0.
                val usedBytes = fileStores.sumOf { it.totalSpace - it.usableSpace }
                cachedDiskTotalGb = totalBytes / 1024 / 1024 / 1024
                cachedDiskUsedGb = usedBytes / 1024 / 1024 / 1024
                lastDiskUpdateMs = now
            } catch (t: Throwable) {
                log.debug("Disco indisponível: ${t.message}")
            }
        }

        // Rede — throughput entre amostras.
        val (netDown, netUp) = sampleNetwork(now)

        // Temperatura de CPU (null se o sensor não informar valor positivo).
        val cpuTempC: Float? = try {
            val t = hardware.sensors.cpuTemperature
            // Readings of zero or below are treated as no sensor.
            if (t > 0) t.toFloat() else null
        } catch (e: Throwable) {
            null
        }

        // Uptime falls back to 0 if the query throws.
        val uptime = try { os.systemUptime } catch (e: Throwable) { 0L }

        return TelemetryMessage(
            cpuPercent = cpuPercent,
            ramUsedMb = ramUsedMb,
            ramTotalMb = ramTotalMb,
            diskUsedGb = cachedDiskUsedGb,
            diskTotalGb = cachedDiskTotalGb,
            netDownKbps = netDown,
            netUpKbps = netUp,
            temperatureC = cpuTempC,
            uptimeSeconds = uptime,
        )
    }

    private fun sampleNetwork(nowMs: Long): Pair<Float, Float> {
        return try {
            // Interfaces are excluded as loopback by name prefix alone.
            val ifaces = hardware.networkIFs.filter { !it.name.startsWith("lo") }
            val recv = ifaces.sumOf { it.bytesRecv }
            val sent = ifaces.sumOf { it.bytesSent }
            // The first call only stores a baseline and reports 0 for both directions.
            if (lastNetSampleMs == 0L) {
                lastNetSampleMs = nowMs; lastBytesRecv = recv; lastBytesSent = sent
                return 0f to 0f
            }
            val dt = (nowMs - lastNetSampleMs) / 1000f
            if (dt <= 0) return 0f to 0f
            // Example: 2,500,000 more bytes over dt = 2.0 s gives 20,000 kbit, divided by 2, which
            // is 10,000 kbps.
            val downKbps = ((recv - lastBytesRecv) * 8 / 1000f) / dt
            val upKbps = ((sent - lastBytesSent) * 8 / 1000f) / dt
            lastNetSampleMs = nowMs; lastBytesRecv = recv; lastBytesSent = sent
            // Negative deltas, as when a counter resets or an interface disappears, are clamped to
            // 0.
            downKbps.coerceAtLeast(0f) to upKbps.coerceAtLeast(0f)
        } catch (t: Throwable) {
            // On error the baseline is kept, so the next successful call measures from the older
            // sample.
            0f to 0f
        }
    }
}
