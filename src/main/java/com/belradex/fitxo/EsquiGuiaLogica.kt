package com.belradex.fitxo

import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonObject

/**
 * Lógica pura de la guía de esquí («Cómo hacerlo»).
 * Reutiliza EsquiDirectorioLogica (web/formato/codificar) y recicla
 * EsquiDirectorioMarca para las marcas. Sin I/O.
 */
object EsquiGuiaLogica {

    /** Capítulos leídos guardados en local como "id1,id2". */
    fun leidos(guardado: String): Set<String> =
        guardado.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    /**
     * Sorting makes the same set always produce the same stored string.
     */
    fun guardar(s: Set<String>): String = s.sorted().joinToString(",")

    fun marcar(guardado: String, id: String, leido: Boolean): String {
        val s = leidos(guardado)
        // Adding an id that is already there, or removing one that is absent, leaves the stored
        // string unchanged.
        return guardar(if (leido) s + id else s - id)
    }

    fun cuantosLeidos(cs: List<EsquiGuiaVM.Capitulo>, l: Set<String>): Int =
        cs.count { l.contains(it.id) }

    /** Hay filtro (∃ leído pero no todos). */
    fun hayFiltro(cs: List<EsquiGuiaVM.Capitulo>, l: Set<String>): Boolean {
        val n = cuantosLeidos(cs, l)
        // This is false for an empty list, for nothing read, and for everything read.
        return n > 0 && n < cs.size
    }

    /** Capítulos visibles según filtro. */
    fun vistos(
        cs: List<EsquiGuiaVM.Capitulo>, l: Set<String>, f: EsquiGuiaFiltro
    ): List<EsquiGuiaVM.Capitulo> = when (f) {
        EsquiGuiaFiltro.TODOS -> cs
        EsquiGuiaFiltro.POR_LEER -> cs.filter { !l.contains(it.id) }
        EsquiGuiaFiltro.LEIDOS -> cs.filter { l.contains(it.id) }
    }

    /** Siguiente capítulo tras [id]. null si es el último o no está. */
    fun siguiente(cs: List<EsquiGuiaVM.Capitulo>, id: String): EsquiGuiaVM.Capitulo? {
        val i = cs.indexOfFirst { it.id == id }
        // An id that is not found gives -1, and the last index is excluded, so both return null.
        return if (i in 0 until cs.size - 1) cs[i + 1] else null
    }

    /** Primer capítulo aún no leído, o null si están todos leídos. */
    fun primeroPorLeer(cs: List<EsquiGuiaVM.Capitulo>, l: Set<String>): EsquiGuiaVM.Capitulo? =
        cs.firstOrNull { !l.contains(it.id) }

    /** Contador ("X de N leídos" · "Todo leído" · "N capítulos · ninguno leído aún"). */
    fun contador(
        leidos: Int, total: Int, t: (String) -> String = { it }
    ): String = when {
        total > 0 && leidos >= total -> t("Todo leído")
        leidos == 0 -> EsquiDirectorioLogica.formato(t("%ld capítulos · ninguno leído aún"), total)
        else -> EsquiDirectorioLogica.formato(t("%ld de %ld leídos"), leidos, total)
    }

    /** Normaliza el plano de la guía. */
    fun plano(f: JsonObject, t: (String) -> String = { it }): EsquiGuiaPlano {
        val pistas = objs(f, "pistas").mapNotNull { p ->
            val n = esquiDirTexto(p, "n") ?: return@mapNotNull null
            val nombre = esquiDirTexto(p, "nombre") ?: return@mapNotNull null
            EsquiGuiaPista(n, nombre, esquiDirTexto(p, "hex") ?: "#2563EB",
                esquiDirNumeros(p, "caja"), esquiDirNumeros(p, "etiqueta"))
        }
        val servicios = objs(f, "servicios").mapNotNull { s ->
            val pt = esquiDirNumeros(s, "punto")
            // A point needs exactly two numbers and an id; otherwise the entry is skipped.
            if (pt == null || pt.size != 2) null else {
                val id = esquiDirTexto(s, "id") ?: return@mapNotNull null
                EsquiGuiaPunto("guia-$id", esquiDirTexto(s, "tipo") ?: "",
                    esquiDirTexto(s, "nombre") ?: esquiDirTexto(s, "titulo") ?: "",
                    esquiDirTexto(s, "sf") ?: "mappin", esquiDirTexto(s, "hex") ?: "#2563EB",
                    pt[0], pt[1])
            }
        }
        val aparcamientos = objs(f, "aparcamientos").mapNotNull { a ->
            val pt = esquiDirNumeros(a, "punto")
            if (pt == null || pt.size != 2) null else {
                val id = esquiDirTexto(a, "id") ?: return@mapNotNull null
                EsquiGuiaPunto("guia-$id", esquiDirTexto(a, "clase") ?: "",
                    esquiDirTexto(a, "nombre") ?: t("Aparcamiento"), "parkingsign", "#005CBF",
                    pt[0], pt[1])
            }
        }
        val parques = objs(f, "parques").mapNotNull { p ->
            val caja = esquiDirNumeros(p, "caja") ?: return@mapNotNull null
            val id = esquiDirTexto(p, "id") ?: return@mapNotNull null
            EsquiGuiaParque(id, esquiDirTexto(p, "nombre") ?: "", caja)
        }
        return EsquiGuiaPlano(pistas, servicios, aparcamientos, parques)
    }

    /** ¿Acción válida y ejecutable? */
    fun vale(a: EsquiGuiaVM.Accion): Boolean = when (a.tipo) {
        "llamar" -> telefono(a.telefono) != null
        "web" -> web(a.url) != null
        "mapa" -> true
        "pantalla" -> PANTALLAS.contains(a.pantalla ?: "")
        else -> false
    }

    /** Web https válida (delega en EsquiDirectorioLogica.web). */
    fun web(s: String?): String? {
        val u = s?.trim() ?: return null
        // The https prefix is checked on the trimmed text before the general web check runs.
        if (!u.startsWith("https://")) return null
        return EsquiDirectorioLogica.web(u)
    }

    /** Teléfono: solo dígitos, de 3 a 12 → "tel:dígitos"; cualquier otro carácter lo invalida. */
    fun telefono(s: String?): String? {
        val t = s ?: return null
        val dig = t.filter { it.isDigit() }
        // Equal lengths mean every character was a digit. "112" becomes "tel:112", while "+34 600"
        // is rejected because of the "+" and the space.
        return if (dig.length in 3..12 && dig.length == t.length) "tel:$dig" else null
    }

    /** Máximo de pistas resueltas para las que se marca la etiqueta. */
    const val MAX_MARCAS_PISTAS = 3

    /** Traduce la acción a la caja de cámara y las marcas sobre el plano. */
    fun destino(a: EsquiGuiaVM.Accion, plano: EsquiGuiaPlano): EsquiGuiaDestino {
        val cajas = mutableListOf<List<Double>>()
        val marcas = mutableListOf<EsquiGuiaPunto>()

        if (a.pistas.isNotEmpty()) {
            // Requested slopes whose number is missing from the plan are dropped. The label limit
            // counts only the slopes that were found, so four found slopes still frame the camera
            // but get no labels.
            val resueltas = a.pistas.mapNotNull { n -> plano.pistas.firstOrNull { it.n == n } }
            for (p in resueltas) {
                p.caja?.let { if (it.size == 4) cajas.add(it) }
                p.etiqueta?.let { e ->
                    if (resueltas.size <= MAX_MARCAS_PISTAS && e.size == 2)
                        marcas.add(EsquiGuiaPunto("guia-pista-${p.n}", "pista", p.nombre,
                            "figure.skiing.downhill", p.hex, e[0], e[1]))
                }
            }
        }
        a.servicio?.let { clase -> plano.servicios.filter { it.clase == clase }.forEach(marcas::add) }
        a.aparcamiento?.let { clase ->
            plano.aparcamientos.filter { it.clase == clase }.forEach(marcas::add)
        }
        a.parque?.let { id ->
            plano.parques.firstOrNull { it.id == id }?.caja?.let { if (it.size == 4) cajas.add(it) }
        }
        // Each marker adds its own small box so the camera framing always contains it. This
        // includes service and parking markers that have no box of their own.
        marcas.forEach { m -> cajas.add(cajaDe(m.lat, m.lon)) }

        // This is true whenever a service or parking class is requested, even if no point in the
        // plan matches it.
        val servicioCerca = a.aparcamiento != null || a.servicio != null
        return EsquiGuiaDestino(unir(cajas), marcas, servicioCerca)
    }

    /** ±0,0012° ≈ 133 m, margen de encuadre alrededor de un punto. */
    fun cajaDe(lat: Double, lon: Double): List<Double> {
        // For example, lat 42.5 gives a range of 42.4988 to 42.5012. The degree margin spans less
        // ground in longitude as latitude grows.
        val m = 0.0012
        return listOf(lat - m, lon - m, lat + m, lon + m)
    }

    /** Unión de cajas [minLat, minLon, maxLat, maxLon]; null si no hay ninguna. */
    fun unir(cajas: List<List<Double>>): List<Double>? {
        // An empty list gives null. Every box must hold four numbers; callers only add size-4
        // boxes or cajaDe results.
        var minS = cajas.firstOrNull()?.get(0) ?: return null
        var minO = cajas.first()[1]; var maxN = cajas.first()[2]; var maxE = cajas.first()[3]
        for (c in cajas) {
            minS = min(minS, c[0]); minO = min(minO, c[1])
            maxN = max(maxN, c[2]); maxE = max(maxE, c[3])
        }
        return listOf(minS, minO, maxN, maxE)
    }

    /** Marcas de la guía como marcas del mapa del directorio. */
    fun marcas(d: EsquiGuiaDestino): List<EsquiDirectorioMarca> = d.marcas.map { m ->
        EsquiDirectorioMarca(m.id, m.lat, m.lon, m.sf, m.hex, m.nombre, m.nombre)
    }

    /** Las únicas pantallas nativas a las que la guía puede saltar. */
    val PANTALLAS = listOf("escuelas", "restaurantes", "hoteles")

    /** Claves locales por estación. */
    fun claveLeidos(estacion: String): String = "esqui.guia.leidos.$estacion"
    fun claveCopia(estacion: String): String = "esqui.guia.copia.$estacion"
    fun ruta(estacion: String): String =
        "api/movil/esqui/guia?estacion=" + EsquiDirectorioLogica.codificar(estacion)
}
