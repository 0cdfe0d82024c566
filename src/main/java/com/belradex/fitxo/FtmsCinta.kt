package com.belradex.fitxo

import java.util.Locale

/**
 * Cintas de correr por Bluetooth LE (Fitness Machine Service, FTMS).
 */
object FtmsCinta {

    /** Servicio FTMS (0x1826). */
    const val SERVICIO = "00001826-0000-1000-8000-00805f9b34fb"

    /** Treadmill Data (0x2ACD). */
    const val DATOS_CINTA = "00002acd-0000-1000-8000-00805f9b34fb"

    /** Funciones que anuncia la máquina (0x2ACC). */
    const val FUNCIONES = "00002acc-0000-1000-8000-00805f9b34fb"

    /** Estado del entrenamiento (0x2AD3). */
    const val ESTADO_ENTRENO = "00002ad3-0000-1000-8000-00805f9b34fb"

    /** Descriptor para activar las notificaciones. */
    const val CCCD = "00002902-0000-1000-8000-00805f9b34fb"

    // bits del campo Flags (primer campo del Treadmill Data)
    private const val QUE_VELOCIDAD_MEDIA = 1
    private const val QUE_DISTANCIA_TOTAL = 2
    private const val QUE_INCLINACION = 3
    private const val QUE_RITMO = 5
    private const val QUE_CALORIAS = 7
    private const val QUE_PULSO = 8
    private const val QUE_TIEMPO_TRANSCURRIDO = 10
    private const val QUE_FUERZA = 12

    data class Lectura(
        val velocidad: Double? = null,
        val velocidadMedia: Double? = null,
        val distanciaTotal: Double? = null,
        /** % de pendiente. */
        val inclinacion: Double? = null,
        val rampa: Double? = null,
        val subida: Double? = null,
        val bajada: Double? = null,
        val ritmo: Double? = null,
        val ritmoMedio: Double? = null,
        val kcalTotal: Int? = null,
        val kcalHora: Int? = null,
        val kcalMinuto: Int? = null,
        val pulso: Int? = null,
        val met: Double? = null,
        val transcurrido: Int? = null,
        val restante: Int? = null,
        val fuerza: Int? = null,                // puede ser negativo
        val potencia: Int? = null,
        val masDatos: Boolean = false,
    )

    /** Inclinación en % con un decimal; null si no hay o si es menor de 0,05. */
    fun inclinacionTexto(x: Double?, ingles: Boolean): String? {
        /**
         * Values below 0.05 would print as 0.0, and negative slopes are also dropped.
         */
        if (x == null || x < 0.05) return null
        /**
         * Locale.US guarantees a dot, which is then swapped for a comma when not in English.
         */
        val n = String.format(Locale.US, "%.1f", x)
        return if (ingles) n else n.replace('.', ',')
    }

    /** Lista legible de las funciones que anuncia la máquina; "?" si el dato
     *  viene corto y "ninguna" si no anuncia nada. */
    fun funcionesTexto(b: ByteArray): String {
        if (b.size < 4) return "?"
        // Little-endian 32-bit value. Bit i maps to nombres[i], and bits above the list length are
        // ignored.
        val f = (b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8) or
            ((b[2].toInt() and 0xFF) shl 16) or ((b[3].toInt() and 0xFF) shl 24)
        val nombres = listOf(
            "velocidad media", "cadencia", "distancia", "inclinación", "desnivel", "ritmo",
            "pasos", "resistencia", "zancadas", "energía", "pulso", "MET", "tiempo",
            "tiempo restante", "potencia", "fuerza", "datos de usuario",
        )
        val hay = nombres.filterIndexed { i, _ -> (f and (1 shl i)) != 0 }
        return if (hay.isEmpty()) "ninguna" else hay.joinToString(", ")
    }

    /** Descifra la notificación Treadmill Data. Null si viene más corta de lo que
     *  piden sus flags; un campo que falta o que llega como "sin dato" queda null.
     *
     *  El campo de ritmo puede ocupar 1 o 2 bytes según la máquina. Se usa el de
     *  2 bytes sólo si el largo del mensaje cuadra con él y no con el de 1. */
    fun leer(b: ByteArray): Lectura? {
        if (b.size < 2) return null
        // pasa a byte sin signo; en Kotlin el byte va con signo, y aquí no vale.
        val d = IntArray(b.size) { b[it].toInt() and 0xFF }
        val flags = d[0] or (d[1] shl 8)

        val largoEstandar = longitud(flags, ritmoDos = false)
        val largoCambiado = longitud(flags, ritmoDos = true)
        // The 2-byte pace is used only when the lengths differ, the message matches the 2-byte
        // length exactly and does not match the 1-byte one. For example, flags 0x0020 give 5 bytes
        // with 1-byte pace and 6 with 2-byte pace, so a 6-byte message is read as 2-byte. A longer
        // message falls back to 1-byte.
        val cambio = largoEstandar != largoCambiado &&
            d.size == largoCambiado && d.size != largoEstandar
        val esperados = if (cambio) largoCambiado else largoEstandar
        // Un mensaje más largo de lo que piden los flags se acepta; sólo se
        // rechaza si viene más corto.
        if (d.size < esperados) return null

        var p = 2 // tras los flags
        fun u8(): Int = d[p++]
        // Little-endian: the low byte comes first.
        fun u16(): Int = (d[p] or (d[p + 1] shl 8)).also { p += 2 }
        // Two's complement, so 0xFFFE gives -2.
        fun s16(): Int { val x = u16(); return if (x >= 0x8000) x - 0x10000 else x }
        fun u24(): Int = u8() or (u8() shl 8) or (u8() shl 16)
        // Con 2 bytes el valor va tal cual; con 1 byte se pasa a 600 / valor.
        // 0 y el máximo significan "sin dato".
        fun ritmo(): Double? = if (cambio) u16().let { if (it == 0 || it == 0xFFFF) null else it.toDouble() }
            else u8().let { if (it == 0 || it == 255) null else 600.0 / it }

        // Speed is present when bit 0 is clear, and masDatos reports that same bit set. Units are
        // hundredths, so 1250 gives 12.5.
        val velocidad = if (!leerBit(flags, 0)) u16() / 100.0 else null     // presente si el bit 0 está a cero
        val velocidadMedia = if (leerBit(flags, QUE_VELOCIDAD_MEDIA)) u16() / 100.0 else null
        val distanciaTotal = if (leerBit(flags, QUE_DISTANCIA_TOTAL)) u24().toDouble() else null
        val (inclinacion, rampa) = if (leerBit(flags, QUE_INCLINACION)) {
            val inc = s16(); val r = s16()
            // 32767 means no data. Values are tenths, so 35 gives 3.5.
            Pair(if (inc == 32767) null else inc / 10.0, if (r == 32767) null else r / 10.0)
        } else Pair(null, null)
        val (subida, bajada) = if (leerBit(flags, 4)) {
            Pair(u16() / 10.0, u16() / 10.0)
        } else Pair(null, null)
        val ritmoActual = if (leerBit(flags, QUE_RITMO)) ritmo() else null
        val ritmoMedio = if (leerBit(flags, 6)) ritmo() else null
        val (kcalTotal, kcalHora, kcalMinuto) = if (leerBit(flags, QUE_CALORIAS)) {
            val total = u16(); val hora = u16(); val minuto = u8()
            Triple(if (total == 0xFFFF) null else total,
                if (hora == 0xFFFF) null else hora,
                if (minuto == 0xFF) null else minuto)
        } else Triple(null, null, null)
        // A pulse of 0 is treated as no data.
        val pulso = if (leerBit(flags, QUE_PULSO)) u8().takeIf { it != 0 } else null
        val met = if (leerBit(flags, 9)) u8() / 10.0 else null
        val transcurrido = if (leerBit(flags, QUE_TIEMPO_TRANSCURRIDO)) u16() else null
        val restante = if (leerBit(flags, 11)) u16() else null
        val (fuerza, potencia) = if (leerBit(flags, QUE_FUERZA)) s16() to s16() else Pair(null, null)

        return Lectura(
            velocidad, velocidadMedia, distanciaTotal, inclinacion, rampa,
            subida, bajada, ritmoActual, ritmoMedio, kcalTotal, kcalHora, kcalMinuto,
            pulso, met, transcurrido, restante, fuerza, potencia,
            masDatos = leerBit(flags, 0),
        )
    }

    /** Largo en bytes que piden los flags, con el ritmo de 2 bytes o de 1. */
    fun longitud(f: Int, ritmoDos: Boolean): Int {
        // These byte counts must follow the same field order and sizes that leer reads. Otherwise
        // the length check and the parsing disagree.
        val entrada = if (ritmoDos) 2 else 1   // bytes de cada campo de ritmo
        var n = 2
        if (!longitudBit(f, 0)) n += 2         // la velocidad va si el bit 0 está a cero
        if (longitudBit(f, 1)) n += 2
        if (longitudBit(f, 2)) n += 3
        if (longitudBit(f, 3)) n += 4
        if (longitudBit(f, 4)) n += 4
        if (longitudBit(f, 5)) n += entrada
        if (longitudBit(f, 6)) n += entrada
        if (longitudBit(f, 7)) n += 5
        if (longitudBit(f, 8)) n += 1
        if (longitudBit(f, 9)) n += 1
        if (longitudBit(f, 10)) n += 2
        if (longitudBit(f, 11)) n += 2
        if (longitudBit(f, 12)) n += 4
        return n
    }

    /** Dice si un dispositivo parece una cinta: por anunciar el servicio FTMS o,
     *  si no, por su nombre. */
    fun pareceCinta(nombre: String?, servicios: List<String>): Boolean {
        if (servicios.any { esServicio(it) }) return true
        val n = nombre?.trim()?.lowercase() ?: return false
        if (n.isEmpty()) return false
        // "run" matches only as the whole name or followed by a separator, so names merely
        // containing those letters do not match.
        return "technogym" in n || "myrun" in n ||
            n == "run" || n.startsWith("run ") || n.startsWith("run-") || n.startsWith("run_")
    }

    fun esServicio(u: String): Boolean {
        // Case-insensitive; accepts the short form or the full UUID.
        val x = u.lowercase()
        return x == "1826" || x == SERVICIO
    }

    /** Suma la distancia a partir de la distancia total que manda la máquina,
     *  descartando retrocesos y saltos demasiado grandes para el tiempo pasado. */
    class Cuenta {
        var metros = 0.0; private set
        var ultima: Double? = null; private set
        private var ultimaT: Double? = null

        /** Mete una lectura y devuelve lo que suma a la distancia. Cero si el dato
         *  no vale, si no hay referencia anterior, si no avanza, si el salto es
         *  excesivo o si no se está contando. */
        fun lectura(d: Double, t: Double, contando: Boolean): Double {
            if (!d.isFinite() || d < 0) return 0.0
            val anterior = ultima
            val anteriorT = ultimaT
            // The reference moves before any check, so a rejected jump, a backward step or a
            // paused reading becomes the base for the next one. Distance covered while not
            // counting is therefore never added later.
            ultima = d
            ultimaT = t

            if (anterior == null || anteriorT == null || !contando) return 0.0  // referencia nueva
            val paso = d - anterior
            if (paso <= 0.0) return 0.0

            // At least one second is assumed, so a zero or negative time gap still allows some
            // advance. For example, a 3 s gap accepts up to 10 × 3 + 20 = 50 m.
            val segundos = kotlin.math.max(1.0, t - anteriorT)
            if (paso > MAX_POR_SEGUNDO * segundos + 20) return 0.0

            metros += paso
            return paso
        }

        /**
         * After this, the next reading only sets a new reference and adds nothing.
         */
        fun perdida() { ultima = null; ultimaT = null }

        companion object {
            const val MAX_POR_SEGUNDO: Double = 10.0
        }
    }

    private fun longitudBit(flags: Int, bit: Int) = flags and (1 shl bit) != 0

    private fun leerBit(flags: Int, bit: Int) = flags and (1 shl bit) != 0

    /** Hay que pedir la distancia a mano si se corre en cinta y no hay máquina
     *  conectada o se perdió a mitad. */
    fun pideDistanciaAMano(enCinta: Boolean, conMaquina: Boolean, perdidaAMitad: Boolean) =
        enCinta && (!conMaquina || perdidaAMitad)
}
