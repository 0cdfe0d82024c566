package com.belradex.fitxo

import kotlin.math.max

/**
 * La lógica del modo Meditar, separada del reloj y del reproductor: el
 * catálogo de sonidos, cuándo toca avisar mientras quedan unos segundos,
 * y cómo se escribe el tiempo.
 */
object MeditarLogica {

    /** Un sonido de fondo: su id, su nombre en español e inglés y su recurso. */
    data class Sonido(
        val id: String,
        val nombre: String,
        val nombreEn: String,
        val recurso: Int,
    )

    /** El catálogo de sonidos de fondo. */
    val sonidos = listOf(
        Sonido("ninguno", "Sin sonido", "No sound", 0),
        Sonido("mar", "Mar", "Sea", R.raw.relax_mar),
        Sonido("lluvia", "Lluvia", "Rain", R.raw.relax_lluvia),
        Sonido("viento", "Viento", "Wind", R.raw.relax_viento),
        Sonido("selva", "Selva", "Jungle", R.raw.meditar_selva),
        Sonido("pajaros", "Pájaros", "Birds", R.raw.meditar_pajaros),
        Sonido("marron", "Ruido suave", "Soft noise", R.raw.relax_marron),
    )

    /**
     * Fallback for unknown ids in sonido(). It must match a catalog id, or first {} throws
     * NoSuchElementException.
     */
    const val SONIDO_POR_DEFECTO = "mar"

    // Clave con la que se recuerda el sonido elegido.
    const val CLAVE_SONIDO = "meditar.sonido"

    /** El sonido por su id; si no está en el catálogo, el de por defecto. */
    fun sonido(id: String): Sonido = sonidos.find { it.id == id } ?: sonidos.first { it.id == SONIDO_POR_DEFECTO }

    /** Su nombre en el idioma activo. */
    fun nombre(s: Sonido, en: Boolean): String = if (en) s.nombreEn else s.nombre

    /** Un aviso de tiempo: `SUAVE`, `CLARO` (suena dos veces) y `FINAL`. */
    enum class Aviso { SUAVE, CLARO, FINAL }

    /** Segundos restantes a los que se avisa: SUAVE a los 30, CLARO a los 15,
     *  FINAL a los 0. */
    const val SEGUNDOS_SUAVE = 30
    const val SEGUNDOS_CLARO = 15

    /** Duración mínima, en segundos, de una sesión que se guarda. */
    const val MINIMO_S = 60

    // Fundidos del fondo y separación entre avisos repetidos.
    const val FUNDIDO_ENTRADA_S = 4.0
    const val FUNDIDO_SALIDA_S = 4.0
    const val SEPARACION_MS = 900L

    /** El volumen del fondo: sube linealmente durante [FUNDIDO_ENTRADA_S] y,
     *  en los últimos 30 s, queda limitado por un tope que baja hacia el final. */
    fun volumenFondo(desdeInicioS: Double, quedanS: Double): Float {
        // Clamped to 0..1. At 2 s into the 4 s fade it gives 0.5, and negative elapsed time gives
        // 0.
        val entrada = kotlin.math.min(1.0, kotlin.math.max(0.0, desdeInicioS / FUNDIDO_ENTRADA_S))
        val tope = when {
            quedanS >= 30.0 -> 1.0
            // From 30 to 15 s left the cap falls linearly from 1.0 to 0.5, so 22.5 s gives 0.75.
            // Below 15 s it falls to 0.15 at 0 and never lower.
            quedanS >= 15.0 -> 0.5 + 0.5 * (quedanS - 15.0) / 15.0
            else -> 0.15 + 0.35 * kotlin.math.max(0.0, quedanS) / 15.0
        }
        // The lower value wins, so the cap never raises a fade-in that is still running.
        return kotlin.math.min(entrada, tope).toFloat()
    }

    fun volumen(a: Aviso): Float = when (a) {
        Aviso.SUAVE -> 0.3f
        Aviso.CLARO -> 0.55f
        Aviso.FINAL -> 0.9f
    }

    fun veces(a: Aviso): Int = if (a == Aviso.CLARO) 2 else 1

    /** ¿Toca avisar ahora? El tiempo baja de [antes] a [ahora]; si cruza 30 o
     *  15 hacia abajo, ese aviso. En 0 toca el final. */
    fun aviso(antes: Int, ahora: Int): Aviso? = when {
        // Equal or rising time gives nothing, so a repeated tick never warns twice.
        ahora >= antes -> null
        // Reaching 0 always gives FINAL, even if the same drop also crosses 15 or 30. CLARO is
        // checked before SUAVE, so a drop from 40 to 10 gives only CLARO.
        ahora <= 0 -> Aviso.FINAL
        ahora <= SEGUNDOS_CLARO && antes > SEGUNDOS_CLARO -> Aviso.CLARO
        ahora <= SEGUNDOS_SUAVE && antes > SEGUNDOS_SUAVE -> Aviso.SUAVE
        else -> null
    }

    /** Los minutos enteros que quedan. */
    fun minutosEnteros(segundos: Int): Int = max(0, segundos) / 60

    /** El tiempo como texto ("10 min", "5 min 20 s", "45 s"). */
    fun texto(segundos: Int): String {
        // Negative values count as 0, giving "0 s".
        val s = max(0, segundos)
        val m = s / 60
        val r = s % 60
        return when {
            m == 0 -> "$r s"
            r == 0 -> "$m min"
            else -> "$m min $r s"
        }
    }

    /** El reloj en minutos y segundos: "9:37". */
    fun reloj(segundos: Int): String {
        val s = max(0, segundos)
        val r = s % 60
        // Seconds are padded to two digits, so 65 gives "1:05". Minutes are neither padded nor
        // capped, so 3600 gives "60:00".
        val segs = if (r < 10) "0$r" else "$r"
        return "${s / 60}:$segs"
    }

    /** ¿Se guarda la sesión? Solo si dura al menos [MINIMO_S] segundos. */
    fun seGuarda(segundos: Int): Boolean = segundos >= MINIMO_S
}
