/*
 * Reads Health Connect data for the last few days and turns it into JSON samples, workouts,
 * per-metric counts and the set of source apps. leer drives everything: it fetches the granted
 * permissions once, gets daily totals from a per-day aggregation, pages through raw records for
 * point metrics, sleep and workouts, and collects all of it into one Lectura. Every read is gated
 * by puede against those granted permissions. Every failing call is swallowed and gives an empty
 * or partial result, so a read never throws for missing permissions or API errors. muestra is the
 * common shape for every sample.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.reflect.KClass

/** Lector de Health Connect: métricas diarias, sueño y entrenamientos que
 *  otras apps escriben en HC. */
object HealthConnectLector {
    /**
     * Provider package passed to getSdkStatus so availability is checked against this Health
     * Connect provider.
     */
    const val PROVEEDOR = "com.google.android.apps.healthdata"
    // Permiso para leer en segundo plano.
    const val PERMISO_FONDO = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

    /**
     * Every record type read anywhere in this object; permisos is derived from it, so a type added
     * to the reads must also be listed here to get its permission requested.
     */
    private val tipos: List<KClass<out Record>> = listOf(
        StepsRecord::class,
        ActiveCaloriesBurnedRecord::class,
        BasalMetabolicRateRecord::class,
        DistanceRecord::class,
        FloorsClimbedRecord::class,
        ExerciseSessionRecord::class,
        HeartRateRecord::class,
        RestingHeartRateRecord::class,
        HeartRateVariabilityRmssdRecord::class,
        RespiratoryRateRecord::class,
        OxygenSaturationRecord::class,
        Vo2MaxRecord::class,
        BloodPressureRecord::class,
        WeightRecord::class,
        BodyFatRecord::class,
        LeanBodyMassRecord::class,
        SleepSessionRecord::class,
    )
    /**
     * One read permission per listed type, 17 in all, as the set to ask the user for.
     */
    val permisos: Set<String> = tipos.map { HealthPermission.getReadPermission(it) }.toSet()

    fun disponible(c: Context): Int = HealthConnectClient.getSdkStatus(c, PROVEEDOR)
    /**
     * Null when the SDK status is anything but available or when getOrCreate throws, so callers
     * only need a null check before leer.
     */
    fun cliente(c: Context): HealthConnectClient? =
        if (disponible(c) == HealthConnectClient.SDK_AVAILABLE) runCatching {
            HealthConnectClient.getOrCreate(c)
        }.getOrNull() else null
    private fun getZona(): ZoneId = ZoneId.systemDefault()
    /**
     * Drops sub-second precision so timestamps serialize as whole-second ISO-8601 instants.
     */
    fun iso(i: Instant): String =
        i.truncatedTo(ChronoUnit.SECONDS).toString()

    /** Redondea a 2 decimales. */
    private fun roundTo2Decimals(v: Double): Double =
        (v * 100).roundToInt() / 100.0

    /**
     * Builds one sample with a value rounded to two decimals, e.g. 72.456 → 7245.6 → 7246 → 72.46,
     * and both ends of its interval as ISO strings.
     */
    fun muestra(kind: String, value: Double, unit: String, ini: Instant, fin: Instant): JsonObject =
        Red.obj("kind" to kind, "value" to roundTo2Decimals(value), "unit" to unit, "date" to iso(ini), "end" to iso(fin))

    /** Día entero: de medianoche a medianoche (el de hoy, hasta ahora). */
    private fun diaEntero(d: LocalDate): Pair<Instant, Instant> {
        // Both ends use the system zone, so a day is a local calendar day; the end is one second
        // before the next midnight, e.g. 23:59:59.
        val ini = d.atStartOfDay(getZona()).toInstant()
        val fin = d.plusDays(1).atStartOfDay(getZona()).toInstant().minusSeconds(1)
        // For today the end is clamped to now, so a sample never ends in the future.
        return ini to minOf(fin, Instant.now())
    }

    /**
     * Result of one leer call: flat samples, workout objects, sample counts per metric key in
     * insertion order, and origin packages other than this app.
     */
    class Lectura(
        val muestras: List<JsonObject>,
        val entrenos: List<JsonObject>,
        val porMetrica: Map<String, Int>,
        val fuentes: Set<String>,
    )

    /**
     * With dias = 7 the window starts at local midnight seven days before today, so it covers
     * eight calendar days including the partial current one.
     */
    suspend fun leer(cli: HealthConnectClient, dias: Int): Lectura {
        /**
         * If the permission query fails the set is empty, every puede check is false, and the
         * result has no samples but still carries zero counts for the point-metric, sleep and
         * workout keys.
         */
        val concedidos = runCatching { cli.permissionController.getGrantedPermissions() }
            .getOrDefault(emptySet())
        val hoy = LocalDate.now(getZona())
        val d0 = hoy.minusDays(dias.toLong())
        /**
         * The aggregation takes local date-times so its one-day buckets line up with local
         * midnights; the raw record reads below use the equivalent Instant range instead.
         */
        val inicioDia = d0.atStartOfDay()            // medianoche local
        val ahoraDia = LocalDateTime.now(getZona())
        val desdeInstant = d0.atStartOfDay(getZona()).toInstant()
        val ahora = Instant.now()

        val muestras = ArrayList<JsonObject>()
        val porMetrica = linkedMapOf<String, Int>()
        val fuentes = linkedSetOf<String>()

        // 1) Métricas acumuladas: un agregado por día con aggregateGroupByPeriod,
        //    solo de los tipos con permiso concedido.
        val agregados = runCatching {
            // Only metrics whose record type is readable are requested, since asking for an
            // ungranted metric would make the whole aggregation fail.
            val métricas = buildSet<AggregateMetric<*>> {
                if (puede(concedidos, StepsRecord::class)) add(StepsRecord.COUNT_TOTAL)
                if (puede(concedidos, ActiveCaloriesBurnedRecord::class)) add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
                if (puede(concedidos, BasalMetabolicRateRecord::class)) add(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)
                if (puede(concedidos, DistanceRecord::class)) add(DistanceRecord.DISTANCE_TOTAL)
                if (puede(concedidos, FloorsClimbedRecord::class)) add(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL)
                if (puede(concedidos, ExerciseSessionRecord::class)) add(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)
                if (puede(concedidos, HeartRateRecord::class)) {
                    add(HeartRateRecord.BPM_AVG); add(HeartRateRecord.BPM_MAX); add(HeartRateRecord.BPM_MIN)
                }
                if (puede(concedidos, RestingHeartRateRecord::class)) add(RestingHeartRateRecord.BPM_AVG)
            }
            // With no readable metric the request is skipped; any failure of the call also yields
            // an empty list, dropping all daily totals.
            if (métricas.isEmpty()) emptyList() else cli.aggregateGroupByPeriod(
                AggregateGroupByPeriodRequest(
                    métricas, TimeRangeFilter.between(inicioDia, ahoraDia), Period.ofDays(1)
                )
            )
        }.getOrElse { emptyList() }
        /**
         * Keyed by metric kind in first-seen order, so all days of a kind are added to muestras
         * together.
         */
        val diarias = linkedMapOf<String, MutableList<JsonObject>>()
        /**
         * Skips null, NaN, infinite, zero and negative values, so a day with no data for a metric
         * produces no sample instead of a zero.
         */
        fun agregar(kind: String, v: Double?, unidad: String, día: LocalDate) {
            // abs<=MAX_VALUE también rechaza NaN (NaN<=MAX es false).
            if (v == null || !(abs(v) <= Double.MAX_VALUE) || v <= 0) return
            val (ini, fin) = diaEntero(día)
            diarias.getOrPut(kind) { mutableListOf() }.add(muestra(kind, v, unidad, ini, fin))
        }
        for (p in agregados) {
            // Each bucket starts at local midnight, so its date identifies the day the total
            // belongs to.
            val día = p.startTime.toLocalDate()
            p.result.apply {
                agregar("step_count", get(StepsRecord.COUNT_TOTAL)?.toDouble(), "pasos", día)
                agregar("active_energy", get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories, "kcal", día)
                agregar("basal_energy_burned", get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories, "kcal", día)
                agregar("walking_running_distance", get(DistanceRecord.DISTANCE_TOTAL)?.inMeters, "m", día)
                agregar("flights_climbed", get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL), "pisos", día)
                agregar("apple_exercise_time", get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.toMinutes()?.toDouble(), "min", día)
                agregar("heart_rate", get(HeartRateRecord.BPM_AVG)?.toDouble(), "bpm", día)
                agregar("hr_max_day", get(HeartRateRecord.BPM_MAX)?.toDouble(), "bpm", día)
                agregar("hr_min_day", get(HeartRateRecord.BPM_MIN)?.toDouble(), "bpm", día)
                agregar("resting_heart_rate", get(RestingHeartRateRecord.BPM_AVG)?.toDouble(), "bpm", día)
            }
        }
        /**
         * Only kinds that got at least one positive value receive a porMetrica entry here.
         */
        for ((kind, lista) in diarias) anadir(kind, lista, muestras, porMetrica)

        // 2) Métricas puntuales: las fisiológicas se promedian por día; las
        //    corporales van muestra a muestra.
        suspend fun <T : Record> leerTodos(kc: KClass<T>): List<T> {
            // Types without permission are not requested at all and contribute no source apps.
            if (!puede(concedidos, kc)) return emptyList()
            // Pagina hasta agotar el token o llegar a 20000 registros; si una
            // página falla se queda con lo leído hasta ahí.
            val salida = mutableListOf<T>()
            var cont: String? = null
            runCatching {
                do {
                    // The 20000 check runs after a page is appended, so the list can exceed 20000
                    // by up to one page.
                    val r = cli.readRecords(ReadRecordsRequest(kc, TimeRangeFilter.between(desdeInstant, ahora), pageToken = cont))
                    salida += r.records; cont = r.pageToken
                } while (!cont.isNullOrEmpty() && salida.size < 20000)
            }
            // Source apps are gathered only from raw reads; the daily aggregates add none.
            salida.forEach { fuentes += it.metadata.dataOrigin.packageName }
            return salida
        }
        /**
         * Groups valid readings by local day of their timestamp and emits one sample per day with
         * the mean, e.g. readings 40 and 50 ms on one day give 45.0 over that whole day.
         */
        fun mediaPorDia(kind: String, unidad: String, valores: List<Pair<Instant, Double>>) {
            // abs<=MAX rechaza NaN (mismo motivo que en agregar())
            val validos = valores.filter { abs(it.second) <= Double.MAX_VALUE && it.second > 0 }
            val porDia = validos.groupBy { it.first.atZone(getZona()).toLocalDate() }
            val lista = porDia.map { (d, ms) ->
                val (ini, fin) = diaEntero(d)
                muestra(kind, ms.map { it.second }.average(), unidad, ini, fin)
            }
            // Called even when there are no readings, so these keys always appear in porMetrica,
            // possibly with 0.
            anadir(kind, lista, muestras, porMetrica)
        }
        /**
         * Each point metric is read once and mapped to timestamp and value pairs in its own unit.
         */
        mediaPorDia("heart_rate_variability", "ms", leerTodos(HeartRateVariabilityRmssdRecord::class).map { it.time to it.heartRateVariabilityMillis })
        mediaPorDia("respiratory_rate", "rpm", leerTodos(RespiratoryRateRecord::class).map { it.time to it.rate })
        mediaPorDia("blood_oxygen_saturation", "%", leerTodos(OxygenSaturationRecord::class).map { it.time to it.percentage.value })
        mediaPorDia("vo2_max", "ml/kg/min", leerTodos(Vo2MaxRecord::class).map { it.time to it.vo2MillilitersPerMinuteKilogram })
        // Tensión: media diaria de sistólica y diastólica
        leerTodos(BloodPressureRecord::class).let { ts ->
            mediaPorDia("blood_pressure_systolic", "mmHg", ts.map { it.time to it.systolic.inMillimetersOfMercury })
            mediaPorDia("blood_pressure_diastolic", "mmHg", ts.map { it.time to it.diastolic.inMillimetersOfMercury })
        }
        /**
         * Body measurements keep every record as its own sample with start and end both at the
         * measurement time, with no daily averaging and no filtering of invalid values.
         */
        anadir("weight_body_mass", leerTodos(WeightRecord::class).map { muestra("weight_body_mass", it.weight.inKilograms, "kg", it.time, it.time) }, muestras, porMetrica)
        anadir("body_fat_percentage", leerTodos(BodyFatRecord::class).map { muestra("body_fat_percentage", it.percentage.value, "%", it.time, it.time) }, muestras, porMetrica)
        anadir("lean_body_mass", leerTodos(LeanBodyMassRecord::class).map { muestra("lean_body_mass", it.mass.inKilograms, "kg", it.time, it.time) }, muestras, porMetrica)

        // 3) Sueño: el contador cuenta los días con total de sueño
        val sreg = leerTodos(SleepSessionRecord::class)
        /**
         * Uses the same first day as the reads, so sessions ending before d0 are discarded.
         */
        val sueño = sueno(sreg, d0)
        muestras += sueño
        /**
         * Each day yields at most one sleep_total sample, so this equals the number of days with
         * main sleep.
         */
        porMetrica["sueño"] = sueño.count { s(it, "kind") == "sleep_total" }

        // 4) Entrenamientos
        val entrenos = leerTodos(ExerciseSessionRecord::class).map { entreno(cli, it) }
        /**
         * Each session becomes one workout object; entreno issues its own permission query and
         * aggregation per session.
         */
        porMetrica["entrenamientos"] = entrenos.size

        // Fuentes externas: todas las apps de origen salvo esta.
        val fuentesExt = fuentes - "com.belradex.fitxo"

        return Lectura(muestras, entrenos, porMetrica, fuentesExt)
    }

    /**
     * A type counts as readable only when its exact read permission string is in the granted set.
     */
    private fun puede(concedidos: Set<String>, kc: KClass<out Record>) =
        HealthPermission.getReadPermission(kc) in concedidos

    /** Añade las muestras y suma su número al contador de la métrica. */
    private fun anadir(clave: String, lista: List<JsonObject>, muestras: MutableList<JsonObject>, porMetrica: MutableMap<String, Int>) {
        // Adds to the existing count rather than replacing it, so repeated calls for the same key
        // accumulate.
        muestras += lista
        porMetrica[clave] = (porMetrica[clave] ?: 0) + lista.size
    }

    /** Resumen de sueño por día de fin de sesión: se toma la sesión con más
     *  minutos dormidos; las demás cuentan como siestas. */
    fun sueno(sesiones: List<SleepSessionRecord>, desdeDia: LocalDate): List<JsonObject> {
        // Sessions whose end is not after their start are dropped before grouping.
        val válidas = sesiones.filter { it.endTime > it.startTime }
        // A night is assigned to the local date it ends on, so sleep from 23:00 to 07:00 belongs
        // to the morning's date.
        val porDia = válidas.groupBy { it.endTime.atZone(getZona()).toLocalDate() }
        val salida = mutableListOf<JsonObject>()
        for ((día, lista) in porDia) {
            if (día < desdeDia) continue
            // The session with the most asleep minutes is the main sleep; on a tie maxByOrNull
            // keeps the first one in the list.
            val workout = lista.maxByOrNull(::minutosDormidos) ?: continue
            val día0 = día.atStartOfDay(getZona()).toInstant()
            val útil = workout.endTime
            val porKind = linkedMapOf<String, Double>()
            // Stage minutes are summed per output kind; stage types outside the mapped ones are
            // ignored.
            for (f in workout.stages) {
                val kind = when (f.stage) {
                    SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED, SleepSessionRecord.STAGE_TYPE_AWAKE -> "sleep_awake"
                    SleepSessionRecord.STAGE_TYPE_SLEEPING,
                    SleepSessionRecord.STAGE_TYPE_LIGHT -> "sleep_light"
                    SleepSessionRecord.STAGE_TYPE_DEEP -> "sleep_deep"
                    SleepSessionRecord.STAGE_TYPE_REM -> "sleep_rem"
                    else -> null
                } ?: continue
                // Seconds divided by 60.0 keeps fractional minutes, e.g. 90 seconds gives 1.5.
                val min = Duration.between(f.startTime, f.endTime).seconds / 60.0
                porKind[kind] = (porKind[kind] ?: 0.0) + min
            }
            // A session without stages reports its whole duration as light sleep, matching what
            // minutosDormidos counts for it.
            if (workout.stages.isEmpty()) porKind["sleep_light"] = minutosDormidos(workout)
            porKind["sleep_total"] = minutosDormidos(workout)
            // Tiempo en cama: de inicio a fin de la sesión.
            porKind["sleep_tib"] = Duration.between(workout.startTime, workout.endTime).seconds / 60.0
            // Despertares: solo si hubo etapas; cuentan los tramos despierto
            // de más de 5 minutos.
            val fases = workout.stages.filter { it.stage == SleepSessionRecord.STAGE_TYPE_AWAKE || it.stage == SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED }
            // sleep_wakeups is emitted even when the count is 0, but only for sessions that have
            // stages.
            if (workout.stages.isNotEmpty()) {
                porKind["sleep_waso"] = fases.sumOf { Duration.between(it.startTime, it.endTime).seconds / 60.0 }
                // The comparison is strict, so an awake stretch of exactly 300 seconds does not
                // count as a wakeup.
                val desp = fases.count { Duration.between(it.startTime, it.endTime).seconds > 300 }
                salida += muestra("sleep_wakeups", desp.toDouble(), "veces", día0, útil)
            }
            val circadianas = lista.filter { it !== workout }   // por identidad, no equals
            // Siestas: sesiones de >=10 min que no son el sueño principal.
            porKind["sleep_nap"] = circadianas.map(::minutosDormidos).filter { it >= 10.0 }.sum()
            // Only positive totals are emitted, except sleep_nap, which is always written so every
            // reported day has a nap value, possibly 0.
            for ((kind, minutos) in porKind) {
                if (minutos > 0 || kind == "sleep_nap") {
                    // Minutes are rounded to one decimal, e.g. 452.37 → 4523.7 → 4524 → 452.4; a
                    // zero nap ends 43200 seconds (12 hours) after local midnight, other kinds end
                    // at the main session's end.
                    salida += muestra(kind, (minutos * 10).roundToInt() / 10.0, "min", día0, if (kind == "sleep_nap" && minutos == 0.0) día0.plusSeconds(43200) else útil)
                }
            }
        }
        return salida
    }

    // Etapas que cuentan como dormido: 4 ligero, 5 profundo, 6 REM y 2 dormido
    // sin detalle. Sin etapas, la sesión entera cuenta.
    private val FASES_DORMIDO = setOf(4, 5, 6, 2)
    /**
     * A session with stages but none in FASES_DORMIDO gives 0 minutes asleep.
     */
    private fun minutosDormidos(w: SleepSessionRecord) =
        if (w.stages.isEmpty()) Duration.between(w.startTime, w.endTime).seconds / 60.0
        else w.stages.filter { it.stage in FASES_DORMIDO }
            .sumOf { Duration.between(it.startTime, it.endTime).seconds / 60.0 }

    /** Nombre de actividad a partir del tipo de ejercicio de Health Connect. */
    fun nombreActividad(t: Int): String = when (t) {
        // Maps several exercise type codes to one display name; unlisted codes fall back to a
        // generic label.
        56, 57 -> "Running"
        79, 37 -> "Walking"
        8, 9 -> "Cycling"
        73, 74 -> "Swimming"
        83, 48 -> "Yoga"
        53, 54 -> "Rowing"
        61 -> "Esquí alpino"
        62 -> "Snowboard"
        81, 13 -> "Strength"
        25 -> "Elliptical"
        2, 75, 76 -> "Padel"
        36, 70, 10 -> "Strength"
        71 -> "Flexibility"
        50, 66 -> "Padel"
        else -> "Entrenamiento"
    }
    // Tipos de ejercicio que se marcan como interior.
    private val INTERIOR = setOf(57, 9, 74, 54)

    /** Entrenamiento como objeto JSON, con resumen agregado de distancia,
     *  kcal y frecuencia cardiaca de la propia app de origen. */
    private suspend fun entreno(cli: HealthConnectClient, s: ExerciseSessionRecord): JsonObject {
        // The origin package is used as the workout's app, as the aggregation's origin filter and
        // as the source object.
        val paquete = s.metadata.dataOrigin.packageName
        return mutableMapOf<String, Any>("id" to s.metadata.id, "name" to nombreActividad(s.exerciseType),
            "start" to iso(s.startTime), "end" to iso(s.endTime), "app" to paquete, "tipoHC" to s.exerciseType)
            .apply {
                // Manufacturer and model are joined with a space, skipping nulls; the key is
                // omitted when both are missing or blank.
                s.metadata.device?.let { d ->
                    listOfNotNull(d.manufacturer, d.model).joinToString(" ")
                        .takeIf(String::isNotBlank)?.let { put("aparato", it) }
                }
                // Time inside segments of these two types is treated as stopped.
                val pausas = s.segments.filter { it.segmentType == 39 || it.segmentType == 44 }
                val total = Duration.between(s.startTime, s.endTime).seconds
                val paradas = pausas.sumOf { Duration.between(it.startTime, it.endTime).seconds }
                // E.g. a 3600 s session with 300 s in those segments gives 3300; the value is
                // omitted when it is zero or negative.
                val activo = total - paradas
                // Tiempo activo en segundos, descontando esos segmentos.
                if (activo > 0) put("activoS", activo)
                // Only the exercise types listed in INTERIOR are flagged; other sessions get no
                // interior key at all.
                if (s.exerciseType in INTERIOR) put("interior", true)
                // Título de la sesión, recortado a 120 caracteres.
                s.title?.takeIf(String::isNotBlank)?.let { put("titulo", it.take(120)) }
                // Resumen agregado de la sesión; los valores no positivos se omiten.
                runCatching {
                    // Permissions are queried again for each session; if any call in this block
                    // throws, the summary keys are missing but the rest of the object is kept.
                    val conc = cli.permissionController.getGrantedPermissions()
                    val métricas = buildSet<AggregateMetric<*>> {
                        if (puede(conc, DistanceRecord::class)) add(DistanceRecord.DISTANCE_TOTAL)
                        if (puede(conc, ActiveCaloriesBurnedRecord::class)) add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
                        if (puede(conc, HeartRateRecord::class)) {
                            add(HeartRateRecord.BPM_AVG); add(HeartRateRecord.BPM_MAX); add(HeartRateRecord.BPM_MIN)
                        }
                    }
                    // Limited to the session's time span and its own origin app, so readings
                    // written by other apps in the same span are not mixed in.
                    val agg = cli.aggregate(AggregateRequest(
                        métricas,
                        TimeRangeFilter.between(s.startTime, s.endTime),
                        setOf(s.metadata.dataOrigin),
                    ))
                    // Distance and calories are rounded to whole meters and kilocalories; heart
                    // rate values are stored as returned.
                    agg[DistanceRecord.DISTANCE_TOTAL]?.inMeters?.takeIf { it > 0 }
                        ?.let { put("distance", it.roundToInt()) }
                    agg[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories?.takeIf { it > 0 }
                        ?.let { put("activeEnergyBurned", it.roundToInt()) }
                    agg[HeartRateRecord.BPM_AVG]?.takeIf { it > 0 }?.let { put("avgHeartRate", it) }
                    agg[HeartRateRecord.BPM_MAX]?.takeIf { it > 0 }?.let { put("maxHeartRate", it) }
                    agg[HeartRateRecord.BPM_MIN]?.takeIf { it > 0 }?.let { put("minHeartRate", it) }
                }
                // The package is used for both the name and the bundle of the source.
                put("fuente", Red.obj("nombre" to paquete, "bundle" to paquete))
            }.let { m -> Red.obj(*m.map { it.key to it.value }.toTypedArray()) }
    }

    /**
     * Wraps samples or workouts in a JsonArray.
     */
    fun lista(xs: List<JsonObject>) = JsonArray(xs)
}
