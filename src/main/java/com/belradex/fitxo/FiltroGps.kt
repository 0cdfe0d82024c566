package com.belradex.fitxo

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Limpia la traza GPS cruda antes de medir: descarta lecturas con precisión
 * mala, suaviza la posición según el movimiento esperado del deporte y solo
 * cuenta la distancia cuando te alejas de tu "ancla" al menos [umbral] metros.
 */
class FiltroGps(deporte: String, private val precisionMax: Double = 25.0) {
  private var movimiento = movimientoDe(deporte)
  val umbral = if (deporte == "bici") 8.0 else 5.0

  private var lat = 0.0
  private var lon = 0.0
  private var varianza = -1.0 // <0 = sin posición todavía
  private var tiempoUltimo = 0.0

  // Ancla "desde dónde medir el incremento" (no necesariamente la última).
  private var anclaLat = 0.0
  private var anclaLon = 0.0

  /** Borra el estado sin tocar el deporte. */
  fun reiniciar() { varianza = -1.0 }

  /** Cambia el tipo de actividad a mitad de sesión. */
  fun cambiarDeporte(d: String) { movimiento = movimientoDe(d) }

  /**
   * Una lectura → metros de movimiento real (aditivo, ≥ umbral), o 0. [tl] = seg.
   */
  fun lectura(la: Double, lo: Double, precision: Double, tl: Double): Double {
    // Rejected readings return 0 and leave the filter state untouched.
    if (precision <= 0 || precision > precisionMax) return 0.0
    if (!la.isFinite() || !lo.isFinite() || !tl.isFinite()) return 0.0
    val ruido = precision * precision // varianza medida (m²)

    if (varianza < 0) { // primera lectura buena → ancla en firme
      lat = la; lon = lo; tiempoUltimo = tl; varianza = ruido
      anclaLat = lat; anclaLon = lon
      return 0.0
    }
    // An older timestamp gives dt 0, and tiempoUltimo never moves back.
    val dt = max(0.0, tl - tiempoUltimo)
    // E.g. 2 s of bici adds 2 × 8² = 128 m² of uncertainty.
    varianza += dt * movimiento * movimiento // crece lo que esperas moverte
    tiempoUltimo = max(tiempoUltimo, tl)

    // E.g. varianza 25 and precision 5 (ruido 25) give 0.5, so the estimate moves halfway to the
    // reading.
    val ganancia = varianza / (varianza + ruido)
    lat += ganancia * (la - lat)
    lon += ganancia * (lo - lon)
    varianza *= (1 - ganancia)

    val desde = metros(anclaLat, anclaLon, lat, lon)
    // The anchor stays put below umbral, so slow drift adds up until it crosses it instead of
    // being lost.
    if (desde < umbral) return 0.0

    anclaLat = lat; anclaLon = lon
    return desde
  }

  companion object {
    private fun movimientoDe(deporte: String): Double = when (deporte) {
      "bici" -> 8.0
      "andar" -> 2.0
      else -> 3.5
    }

    /** Distancia (m) entre dos (lat, lon) — fórmula del haversine. */
    fun metros(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
      val r = 6_371_000.0
      val f1 = la1 * (PI / 180); val f2 = la2 * (PI / 180)
      val df = (la2 - la1) * (PI / 180)
      val dl = (lo2 - lo1) * (PI / 180)
      val a = sin(df / 2) * sin(df / 2) + cos(f1) * cos(f2) * sin(dl / 2) * sin(dl / 2)
      // min keeps rounding from pushing asin past 1, which would give NaN.
      return r * 2 * asin(min(1.0, sqrt(a)))
    }
  }
}
