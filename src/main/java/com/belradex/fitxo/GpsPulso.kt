/*
 * Returns the newest heart rate from Health Connect within the last 30 seconds. It returns null
 * when there is no client, no read permission, no fitting sample, or any read error. A missing
 * client or missing permission blocks new tries for 60 seconds; read errors do not.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException

// Pulso desde Health Connect. Sin cliente, sin permiso o sin dato reciente → null.
object GpsPulso {
    private val permiso =
        HealthPermission.getReadPermission(HeartRateRecord::class)
    private var sinPermisoHasta = 0L  // hasta cuándo no se reintenta tras faltar cliente o permiso

    suspend fun ahora(c: Context): Int? {
        val ahora = System.currentTimeMillis()
        // For example, a denial at 1000 ms makes every call before 61000 ms return null without
        // contacting Health Connect. The starting value of 0 lets the first call through.
        if (ahora < sinPermisoHasta) return null
        val cliente = HealthConnectLector.cliente(c) ?: run {
            sinPermisoHasta = ahora + 60_000; return null
        }
        return try {
            val concedidos = cliente.permissionController.getGrantedPermissions()
            if (permiso !in concedidos) { sinPermisoHasta = ahora + 60_000; return null }
            val fin = Instant.ofEpochMilli(ahora)
            val entorno = ReadRecordsRequest(
                HeartRateRecord::class,
                TimeRangeFilter.between(fin.minusSeconds(30), fin)
            )
            val muestras = cliente.readRecords(entorno).records
                .flatMap { it.samples }
                .filter { it.time.isAfter(fin.minusSeconds(30)) }
            val ultima = muestras.maxByOrNull { it.time }
            // The result is null when no sample remains or when the newest one is outside 30..250
            // bpm; for example, 251 is dropped.
            ultima?.beatsPerMinute?.toInt()?.takeIf { it in 30..250 }
        } catch (e: Throwable) {
            // Cancellation is rethrown so the calling coroutine still stops.
            if (e is CancellationException) throw e
            null   // cualquier fallo al leer se trata como sin dato
        }
    }
}
