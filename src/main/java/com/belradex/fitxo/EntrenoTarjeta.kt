package com.belradex.fitxo

import androidx.compose.ui.graphics.Color
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * `EntrenoTarjeta` — una línea del feed. Los datos se leen del objeto `entreno`
 * si viene anidado, o del propio elemento si no. Lleva las cifras del entreno y,
 * si los hay, el mapa con su ruta, los músculos y las fotos.
 */
data class EntrenoTarjeta(
    val id: String,
    val fotos: List<String>,
    val puntos: List<Pair<Double, Double>>,
    val mapaImagen: String?,
    val musculos: String?,
    val ejercicioFoto: String?,
    val ruta: String?,
    val cifras: String,
    val ocultarRuta: OcultarRutaPA? = null,
    val deporte: String = "",
) {
    /** Color de la ruta según el deporte: ciclismo azul, andar verde, el resto naranja. */
    val colorRuta: Color
        get() {
            // Matching is by substring on the lowercased name, and cycling is tested first, so a
            // name that matches both groups gets blue.
            val s = deporte.lowercase()
            return when {
                "bici" in s || "cicl" in s -> Color(0xFF007AFF)
                listOf("andar", "camin", "paseo", "senderismo").any { it in s } -> Color(0xFF33B359)
                else -> Color(0xFFFC4D03)
            }
        }

    /** Hay mapa si llega su imagen o una ruta de al menos dos puntos. */
    val tieneMapa: Boolean get() = mapaImagen != null || puntos.size > 1
    /** Hay algo que mostrar: mapa, músculos, fotos o cifras. */
    val tieneAlgo: Boolean get() = tieneMapa || musculos != null || fotos.isNotEmpty() || ejercicioFoto != null || cifras.isNotEmpty()

    sealed class Pieza {
        data class Foto(val url: String) : Pieza()
        data object Mapa : Pieza()
        data class Muneco(val url: String) : Pieza()
    }

    /** Piezas pintables de la tarjeta. El cuerpo muestra lo multimedia; la foto del
     *  ejercicio solo entra si no hay ninguna otra pieza. */
    val piezas: List<Pieza>
        get() {
            val r = mutableListOf<Pieza>()
            fotos.forEach { r.add(Pieza.Foto(it)) }
            if (tieneMapa) r.add(Pieza.Mapa)
            musculos?.let { r.add(Pieza.Muneco(it)) }
            // The exercise photo is only a fallback. It appears only when there are no photos, no
            // map and no muscles.
            if (r.isEmpty()) ejercicioFoto?.let { r.add(Pieza.Foto(it)) }
            return r
        }

    companion object {
        fun de(e: JsonObject): EntrenoTarjeta? {
            val o = e.o("entreno") ?: e
            // Without an id the whole entry is dropped and null is returned.
            val id = o.s("id") ?: return null
            val puntos = o.a("puntos").mapNotNull { v ->
                val par = (v as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull } ?: return@mapNotNull null
                if (par.size >= 2) par[0] to par[1] else null
            }
            // The first key present wins, checked in this order.
            val mapa = o.s("mapaUrl") ?: o.s("mapaImagen")
                ?: o.s("imagenMapa") ?: o.s("mapa")
            // La línea de cifras llega ya formateada en `linea`. Solo si NO viene, se arma
            // con la distancia, la duración y el ritmo.
            val cifras = o.s("linea") ?: run {
                val p = mutableListOf<String>()
                // Distances under 0.01 km are left out. With 5.0 km, 30 min and ritmo "5:30/km"
                // the line is "5,00 km · 30 min · 5:30/km". With none of them it is empty.
                o.d("distanciaKm")?.takeIf { it >= 0.01 }?.let { p.add(String.format(Locale("es", "ES"), "%.2f km", it)) }
                o.enteroPA("duracionMin")?.takeIf { it > 0 }?.let { p.add("$it min") }
                o.s("ritmo")?.let { p.add(it) }
                p.joinToString(" · ")
            }
            return EntrenoTarjeta(
                id = id,
                fotos = o.textosPA("fotos"),
                puntos = puntos,
                mapaImagen = mapa,
                musculos = o.s("musculos"),
                ejercicioFoto = o.o("ejercicio")?.let { ej -> ej.s("foto") ?: ej.s("video") },
                ruta = o.s("ruta"),
                cifras = cifras,
                ocultarRuta = OcultarRutaPA.de(o.o("ocultarRuta")),
                deporte = o.s("deporte") ?: "",
            )
        }
    }
}
