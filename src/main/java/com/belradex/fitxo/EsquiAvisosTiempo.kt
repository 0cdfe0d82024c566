package com.belradex.fitxo

import java.time.LocalDate
import java.util.Locale

/**
 * Forecast "Meteo Esquí" (puro, sin Android): agrupa el forecast horario por DÍAS y, por cada
 * día desde hoy, emite como mucho un aviso: nieve en cotas altas [nieve arriba], nieve hasta
 * Pradollano, nieve arriba con lluvia más abajo, o lluvia. Los mensajes salen del diccionario
 * [EsquiEstacionTextos].
 */
internal object EsquiAvisosTiempo {

    /** Días (desde hoy) mirados y tope de avisos a mostrar. */
    const val DIAS = 4
    const val MAXIMO = 3

    /** Umbrales de "nieve arriba / hasta Pradollano" y de "lluvia apreciable". */
    const val NIEVE_CM = 0.5
    const val LLUVIA_MM = 1.0

    private val textos = EsquiEstacionTextos
    private val meteo = EsquiMeteoPistas

    /** Suma de nieve (cm) y de lluvia (mm) de las horas dadas. */
    fun cae(hs: List<EsquiMeteoHora>): Pair<Double, Double> {
        var nieve = 0.0; var lluvia = 0.0
        // An hour adds to snow or to rain, never both, with snow checked first; null or negative
        // amounts add nothing.
        for (hora in hs) when {
            meteo.esNieve(hora) -> nieve += (hora.nieveCm ?: 0.0).coerceAtLeast(0.0)
            meteo.esLluvia(hora) -> lluvia += (hora.lluviaMm ?: 0.0).coerceAtLeast(0.0)
        }
        return nieve to lluvia
    }

    fun dias(ahora: Long): List<String> {
        // meteo.dia must give an ISO date, or parse throws; the days come back in the same format.
        val hoy = LocalDate.parse(meteo.dia(ahora))
        return (0 until DIAS).map { hoy.plusDays(it.toLong()).toString() }
    }

    fun proximos(
        borreguiles: List<EsquiMeteoHora>,
        veleta: List<EsquiMeteoHora>,
        pradollano: List<EsquiMeteoHora>,
        ahora: Long
    ): List<EsquiAvisoTiempo> {
        val hoy = meteo.dia(ahora)
        val avisos = mutableListOf<EsquiAvisoTiempo>()
        for (dia in dias(ahora)) {
            // Only days with an aviso use up MAXIMO, so the fourth day shows only if an earlier
            // one had none.
            if (avisos.size >= MAXIMO) break
            // Hoy se descartan las horas ya pasadas.
            fun filtro(hs: List<EsquiMeteoHora>) = meteo.horas(hs, dia).filter { hora ->
                !(dia == hoy && (hora.fecha + 3600) <= ahora)
            }
            // Today an hour stays until it ends: fecha 36000 with ahora 37800 is kept, since 39600
            // is later.
            val (nArriba, lArriba) = cae(filtro(borreguiles))
            val (nAlta, lAlta) = cae(filtro(veleta))
            val (nPrado, lPrado) = cae(filtro(pradollano))
            val miraArriba = maxOf(nArriba, nAlta)
            val hastaPrado = nPrado >= NIEVE_CM
            val nieveArriba = miraArriba >= NIEVE_CM
            val conLluvia = maxOf(lArriba, maxOf(lPrado, lAlta)) >= LLUVIA_MM
            if (!nieveArriba && !hastaPrado && !conLluvia) continue

            val cuando = meteo.tituloDia(dia, hoy)
            // The order sets priority: 0.6 cm at Pradollano with 2 mm of rain gives the Pradollano
            // message.
            val texto = when {
                hastaPrado -> textos.f("%s: nieve hasta Pradollano (%s)", cuando, meteo.cm(maxOf(miraArriba, nPrado)))
                nieveArriba && conLluvia -> textos.f("%s: nieve arriba (%s) y lluvia más abajo", cuando, meteo.cm(miraArriba))
                nieveArriba -> textos.f("%s: nieve arriba (%s)", cuando, meteo.cm(miraArriba))
                else -> textos.f("%s: lluvia (%s)", cuando, mmTexto(maxOf(lArriba, maxOf(lPrado, lAlta))))
            }
            avisos += EsquiAvisoTiempo(texto, nieve = nieveArriba || hastaPrado)
        }
        return avisos
    }

    /** Milímetros con un decimal solo si la cifra baja de 10 y no es entera. */
    fun mmTexto(x: Double): String {
        // Rounds to tenths before choosing: 9.96 gives "10 mm", 3.04 gives "3 mm", 2.46 gives "2.5
        // mm" with textos.decimal as separator.
        val r = Math.round(x * 10) / 10.0
        return (if (r >= 10 || r == Math.round(r).toDouble()) Math.round(r).toString()
        else String.format(Locale.ROOT, "%.1f", r).replace(".", textos.decimal)) + " mm"
    }
}
