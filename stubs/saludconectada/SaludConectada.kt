// Stand-in for Health Connect, which on SDK 35 is a platform service ("healthconnect") that
// Robolectric lacks: two Robolectric shadows, listed in robolectric.properties, make the service
// exist as on a device and answer the app's reads from the records a test or the start puts in
// `SaludConectada.registros`. Read permissions are the app's own runtime grants (the client reads
// them from the package manager): `conceder`. Not part of the app.
package com.belradex.fitxo.saludconectada

import android.app.SystemServiceRegistry
import android.content.Context
import android.health.connect.AggregateRecordsGroupedByPeriodResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthServicesInitializer
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.StepsRecord
import android.os.OutcomeReceiver
import android.os.Process
import java.time.Instant
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object SaludConectada {
    /** Los registros que hay en Health Connect (tipos de android.health.connect.datatypes). */
    val registros = CopyOnWriteArrayList<Record>()

    /** Metadatos de un registro escrito por otra app. */
    fun metadatos(id: String, paquete: String = "com.google.android.apps.fitness"): Metadata =
        Metadata.Builder().setId(id).setDataOrigin(DataOrigin.Builder().setPackageName(paquete).build()).build()

    /** Concede a la app permisos de Health Connect, como lo haría su pantalla de permisos. */
    fun conceder(c: Context, vararg permisos: String) =
        permisos.forEach { c.packageManager.grantRuntimePermission(c.packageName, it, Process.myUserHandle()) }

    internal fun momento(r: Record): Instant = when (r) {
        is InstantRecord -> r.time
        is IntervalRecord -> r.startTime
        else -> Instant.EPOCH
    }

    internal fun dentro(r: Record, f: TimeRangeFilter?): Boolean {
        val t = momento(r)
        return when (f) {
            is TimeInstantRangeFilter -> (f.startTime == null || !t.isBefore(f.startTime)) && (f.endTime == null || t.isBefore(f.endTime))
            is LocalTimeRangeFilter -> t.atZone(ZoneId.systemDefault()).toLocalDateTime().let { l ->
                (f.startTime == null || !l.isBefore(f.startTime)) && (f.endTime == null || l.isBefore(f.endTime))
            }
            else -> true
        }
    }

    /** Los resultados que sabe agregar: el total de pasos y la media del pulso en reposo. */
    internal fun agregar(tipos: Set<*>, lista: List<Record>): Map<Int, AggregateResult<*>> {
        fun origen(l: List<Record>) = l.map { it.metadata.dataOrigin.packageName }.distinct()
        val pasos = lista.filterIsInstance<StepsRecord>()
        val reposo = lista.filterIsInstance<RestingHeartRateRecord>()
        return listOfNotNull(
            if (StepsRecord.STEPS_COUNT_TOTAL in tipos && pasos.isNotEmpty())
                StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier to AggregateResult(pasos.sumOf { it.count }).setDataOrigins(origen(pasos)) else null,
            if (RestingHeartRateRecord.BPM_AVG in tipos && reposo.isNotEmpty())
                RestingHeartRateRecord.BPM_AVG.aggregationTypeIdentifier to AggregateResult(reposo.map { it.beatsPerMinute }.average().toLong()).setDataOrigins(origen(reposo)) else null,
        ).toMap()
    }
}

/** El servicio del sistema "healthconnect" existe, como en un móvil con Android 14 o más. */
@Implements(value = HealthServicesInitializer::class, isInAndroidSdk = false, minSdk = 34)
class SombraHealthServicesInitializer {
    companion object {
        @JvmStatic @Implementation
        fun registerServiceWrappers() {
            SystemServiceRegistry.registerContextAwareService(Context.HEALTHCONNECT_SERVICE, HealthConnectManager::class.java,
                SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder { c ->
                    ReflectionHelpers.callConstructor(HealthConnectManager::class.java, ClassParameter.from(Context::class.java, c),
                        ClassParameter.from(IHealthConnectService::class.java, ReflectionHelpers.createNullProxy(IHealthConnectService::class.java)))
                })
        }
    }
}

/** Las lecturas del servicio: registros por tipo y tiempo, en una página, y el total de pasos. */
@Implements(value = HealthConnectManager::class, minSdk = 34)
class SombraHealthConnectManager {
    @Implementation
    fun <T : Record> readRecords(req: ReadRecordsRequest<T>, e: Executor, r: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        val filtro = (req as? ReadRecordsRequestUsingFilters<T>)?.timeRangeFilter
        @Suppress("UNCHECKED_CAST")
        val lista = SaludConectada.registros.filter { req.recordType.isInstance(it) && SaludConectada.dentro(it, filtro) } as List<T>
        e.execute { r.onResult(ReadRecordsResponse(lista, -1)) }
    }

    @Implementation
    fun <T> aggregate(req: AggregateRecordsRequest<T>, e: Executor, r: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>) {
        val lista = SaludConectada.registros.filter { SaludConectada.dentro(it, req.timeRangeFilter) }
        e.execute { r.onResult(AggregateRecordsResponse(SaludConectada.agregar(req.aggregationTypes, lista))) }
    }

    @Implementation
    fun <T> aggregateGroupByPeriod(req: AggregateRecordsRequest<T>, periodo: Period, e: Executor,
        r: OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException>) {
        val f = req.timeRangeFilter as LocalTimeRangeFilter
        val hasta: LocalDateTime = f.endTime ?: LocalDateTime.now()
        val grupos = generateSequence(f.startTime ?: hasta) { it.plus(periodo) }.takeWhile { it.isBefore(hasta) }.map { ini ->
            val fin = ini.plus(periodo).let { if (it.isBefore(hasta)) it else hasta }
            val lista = SaludConectada.registros.filter { SaludConectada.dentro(it, LocalTimeRangeFilter.Builder().setStartTime(ini).setEndTime(fin).build()) }
            AggregateRecordsGroupedByPeriodResponse<T>(ini, fin, SaludConectada.agregar(req.aggregationTypes, lista))
        }.toList()
        e.execute { r.onResult(grupos) }
    }
}
