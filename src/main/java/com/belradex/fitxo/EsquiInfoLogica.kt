package com.belradex.fitxo

import java.net.URI
import java.net.URLEncoder
import kotlin.math.max
import kotlin.math.min

/**
 * Lógica de la información de una estación de esquí: ruta de la API y llave
 * de la copia offline, guarda de las acciones (ids, URLs https con host,
 * teléfono normalizado), parser de la prosa con enlaces y cálculo del destino
 * de una acción en el plano de la estación.
 */
object EsquiInfoLogica {

    // region — Ruta y llave de offline

    /** Ruta del endpoint de información de la estación. */
    fun ruta(estacion: String): String =
        "api/movil/esqui/estacion-info?estacion=" +
            URLEncoder.encode(estacion, "UTF-8")

    /** Llave de la copia offline de la información de una estación. */
    fun claveCopia(estacion: String): String =
        "esqui.estacion-info.copia.$estacion"

    // endregion

    // region — Pantallas

    /** Pantallas a las que puede llevar una acción de tipo `pantalla`. */
    val pantallas: List<String> = listOf("escuelas", "restaurantes", "hoteles", "guia", "escuela")

    // endregion

    // region — Guarda de handoff

    /** Acción válida:
     *  - `llamar`: teléfono de solo dígitos (3…12);
     *  - `web`: solo https con host;
     *  - `mapa`: siempre;
     *  - `pantalla`: `escuela` exige `escuela`, las demás deben estar en
     *    `pantallas`.
     *
     *  Cualquier otro tipo, o un id no válido, la invalida. */
    fun vale(a: EsquiInfo.Accion): Boolean {
        if (!idValido(a.id)) return false
        return when (a.tipo) {
            "llamar" -> telefono(a.telefono) != null
            "web" -> web(a.url) != null
            "mapa" -> true
            "pantalla" -> {
                val pantalla = a.pantalla.orEmpty()
                // "escuela" is checked before the list, so being listed in pantallas never makes
                // it valid without an escuela value.
                if (pantalla == "escuela") !a.escuela.isNullOrEmpty()
                else pantallas.contains(pantalla)
            }
            else -> false
        }
    }

    /** Los ids de acción son slugs `a-z0-9-` no vacíos. */
    fun idValido(id: String): Boolean =
        id.isNotEmpty() && id.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }

    /** Solo https con host; si no, null. */
    fun web(s: String?): String? {
        if (s == null) return null
        val limpio = s.trim()
        // The prefix check is case-sensitive and runs on the trimmed text, which is also what gets
        // returned.
        if (!limpio.startsWith("https://")) return null
        val host = try {
            // URI throws on malformed input, and its host is null when the authority is not a
            // server name; both cases reject the URL.
            URI(limpio).host
        } catch (_: Throwable) {
            null
        }
        return if (host.isNullOrEmpty()) null else limpio
    }

    /** Entre 3 y 12 dígitos y nada más; cualquier otro carácter lo invalida. */
    fun telefono(s: String?): String? {
        if (s == null) return null
        val digitos = s.filter { it.isDigit() }
        // Equal lengths mean every character was a digit, so "+34 976 12 34 56" is rejected while
        // "976123456" gives "tel:976123456".
        return if (digitos.length in 3..12 && digitos.length == s.length) "tel:$digitos" else null
    }

    // endregion

    // region — Parser de la prosa `[texto](id-accion)`

    /** Trozo de prosa; `accion` es el id del enlace, o null si es texto llano. */
    data class Trozo(val texto: String, val accion: String?)

    /** Parte la prosa en trozos de texto y enlaces `[texto](id-accion)`.
     *  Una forma rota corta el análisis y el resto queda crudo; un enlace con
     *  id inválido o fuera de `acciones` queda solo como su texto visible. */
    fun trozos(texto: String, acciones: Set<String>): List<Trozo> {
        val salida = mutableListOf<Trozo>()
        val crudo = StringBuilder()
        var i = 0
        while (true) {
            val abre = texto.indexOf('[', i)
            if (abre < 0) break
            // The visible text ends at the first ']', so it never contains ']' but may contain
            // '['.
            val cierra = texto.indexOf(']', abre)
            if (cierra < 0) break
            // A link needs '(' right after ']'. Any broken form ends the loop, and everything from
            // i onward is appended raw, including this '['.
            if (cierra + 1 >= texto.length || texto[cierra + 1] != '(') break
            // texto[cierra + 1] is '(', so the ')' found is at cierra + 2 or later, and the id
            // below may be empty but the substring is always valid.
            val finEnlace = texto.indexOf(')', cierra)
            if (finEnlace < 0) break

            val visible = texto.substring(abre + 1, cierra)
            val accion = texto.substring(cierra + 2, finEnlace)
            crudo.append(texto, i, abre)
            // Empty or multi-line visible text is never a link, whatever its id.
            val enlace = visible.isNotEmpty() && !visible.contains('\n') &&
                idValido(accion) && acciones.contains(accion)
            if (enlace) {
                // Plain text before a link is flushed first so the order is kept; plain runs
                // between links merge into one Trozo.
                if (crudo.isNotEmpty()) {
                    salida.add(Trozo(texto = crudo.toString(), accion = null))
                    crudo.clear()
                }
                salida.add(Trozo(texto = visible, accion = accion))
            } else {
                // Id inválido o desconocido: queda solo el texto visible.
                crudo.append(visible)
            }
            i = finEnlace + 1
        }
        /**
         * Appends the tail after the last link, or the raw rest after a broken form.
         */
        crudo.append(texto.substring(i))
        if (crudo.isNotEmpty()) salida.add(Trozo(texto = crudo.toString(), accion = null))
        return salida
    }

    /** La misma prosa sin marcado. */
    fun llano(texto: String): String =
        trozos(texto, emptySet<String>()).joinToString(separator = "") { it.texto }

    // endregion

    // region — Plano con foco

    /** Datos de una pista que el destino necesita. */
    data class PistaInfo(
        val n: String,
        val nombre: String,
        val hex: String,
        val caja: List<Double>?,
        val etiqueta: List<Double>?,
    )

    /** Marca a pintar en el plano. */
    data class Marca(
        val id: String,
        val clase: String,
        val nombre: String,
        val sf: String,
        val hex: String,
        val lat: Double,
        val lon: Double,
    )

    /** Remonte del plano con su id. */
    data class RemonteInfo(val n: String, val id: String)

    /** Las capas del plano que el destino necesita, ya interpretadas. */
    data class PlanoInfo(
        val pistas: List<PistaInfo> = emptyList(),
        val servicios: List<Marca> = emptyList(),
        val aparcamientos: List<Marca> = emptyList(),
        val parques: List<EsquiEstacionFicha.Parque> = emptyList(),
        val sitios: List<Marca> = emptyList(),
        val rotulos: List<EsquiEstacionFicha.Rotulo> = emptyList(),
        val zonas: List<EsquiEstacionFicha.ZonaPueblo> = emptyList(),
        val cajaPueblo: List<Double>? = null,
        val remontes: List<RemonteInfo> = emptyList(),
    )

    /** Destino en el plano: encuadre, marcas, si es del pueblo y remonte a
     *  enfocar. */
    data class DestinoInfo(
        val encuadre: List<Double>?,
        val marcas: List<Marca>,
        val pueblo: Boolean,
        /** Id del remonte a enfocar, si el plano lo conoce. */
        val remonte: String?,
    )

    /** Las capas del plano a partir de la ficha de la estación. */
    fun planoDe(f: EsquiEstacionFicha): PlanoInfo {
        fun marca(p: EsquiEstacionFicha.Punto) = Marca(p.id, p.clase, p.nombre, p.sf, p.hex, p.lat, p.lon)
        return PlanoInfo(
            pistas = f.pistas.map { PistaInfo(it.n ?: it.id, it.nombre, it.hex, it.caja, it.etiqueta) },
            servicios = f.servicios.map(::marca),
            aparcamientos = f.aparcamientos.map(::marca),
            parques = f.parques,
            sitios = f.pueblo?.sitios.orEmpty().map(::marca),
            rotulos = f.rotulos,
            zonas = f.pueblo?.zonas.orEmpty(),
            cajaPueblo = f.pueblo?.caja,
            remontes = f.remontes.mapNotNull { r -> r.n?.let { RemonteInfo(it, r.id) } },
        )
    }

    /** Máximo de pistas de un destino que aún llevan marca. */
    const val MAX_MARCAS_PISTAS = 3

    /** Margen, en grados, alrededor de un rótulo. */
    const val AIRE_ROTULO = 0.006

    /** Caja alrededor de un punto suelto. */
    fun cajaDe(lat: Double, lon: Double): List<Double> {
        // Half side of 0.0012 degrees: a point at lat 42.0 spans 41.9988 to 42.0012.
        val mitad = 0.0006 * 2
        return listOf(lat - mitad, lon - mitad, lat + mitad, lon + mitad)
    }

    /** Caja que envuelve un contorno; null si no tiene puntos válidos. */
    fun cajaDe(contorno: List<List<Double>>): List<Double>? =
        unir(contorno.filter { it.size == 2 }.map { listOf(it[0], it[1], it[0], it[1]) })

    /** Caja que envuelve todas las cajas; null si no hay ninguna. */
    fun unir(cajas: List<List<Double>>): List<Double>? {
        // Boxes are [sur, oeste, norte, este] and must all have 4 values; callers only pass
        // checked or built boxes.
        val primera = cajas.firstOrNull() ?: return null
        var sur = primera[0];  var oeste = primera[1]
        var norte = primera[2]; var este = primera[3]
        for (c in cajas) {
            sur = min(sur, c[0]); oeste = min(oeste, c[1])
            norte = max(norte, c[2]); este = max(este, c[3])
        }
        return listOf(sur, oeste, norte, este)
    }

    /** Encuadre y marcas del destino de una acción en el plano. */
    fun destino(a: EsquiInfo.Accion, p: PlanoInfo): DestinoInfo {
        val cajas = mutableListOf<List<Double>>()
        val marcas = mutableListOf<Marca>()
        var pueblo = false

        if (a.pistas.isNotEmpty()) {
            val encontradas = a.pistas.mapNotNull { n -> p.pistas.firstOrNull { it.n == n } }
            for (pista in encontradas) {
                pista.caja?.let { if (it.size == 4) cajas.add(it) }
                // With more than 3 pistas found, none get a mark, but their boxes still widen the
                // frame.
                val caben = encontradas.size <= MAX_MARCAS_PISTAS
                pista.etiqueta?.let { e ->
                    if (caben && e.size == 2) marcas.add(
                        Marca(
                            id = "info-pista-${pista.n}", clase = "pista",
                            nombre = pista.nombre, sf = "figure.skiing.downhill",
                            hex = pista.hex, lat = e[0], lon = e[1],
                        )
                    )
                }
            }
        }
        // Servicio, aparcamiento and sitio mark the destination as pueblo even when no mark
        // matches.
        a.servicio?.let { s -> pueblo = true; marcas.addAll(p.servicios.filter { it.clase == s }) }
        a.aparcamiento?.let { ap ->
            pueblo = true
            marcas.addAll(
                p.aparcamientos.filter { if (ap == "otros") it.clase != "principal" else it.clase == ap }
            )
        }
        a.parque?.let { id ->
            p.parques.firstOrNull { it.id == id }?.caja?.let { caja ->
                if (caja.size == 4) cajas.add(caja)
            }
        }
        a.sitio?.let { s ->
            pueblo = true
            // With no nombre, every sitio of that class is marked.
            marcas.addAll(p.sitios.filter { it.clase == s && (a.nombre == null || it.nombre == a.nombre) })
        }
        // A ±0.006 degree box, 0.012 wide, around the rótulo.
        a.rotulo?.let { nombre ->
            p.rotulos.firstOrNull { it.nombre == nombre }?.let { r ->
                cajas.add(
                    listOf(
                        r.lat - AIRE_ROTULO, r.lon - AIRE_ROTULO,
                        r.lat + AIRE_ROTULO, r.lon + AIRE_ROTULO,
                    )
                )
            }
        }
        a.zona?.let { nombre ->
            p.zonas.firstOrNull { it.nombre == nombre }?.let { z ->
                cajaDe(z.contorno)?.let { cajas.add(it); pueblo = true }
            }
        }
        if (a.pueblo) {
            p.cajaPueblo?.let { if (it.size == 4) { cajas.add(it); pueblo = true } }
        }
        val remonte = a.remonte?.let { n -> p.remontes.firstOrNull { it.n == n }?.id }
        a.punto?.let { coord ->
            if (coord.size == 2) {
                marcas.add(
                    Marca(
                        id = "info-${a.id}", clase = "punto",
                        nombre = a.marca ?: a.titulo, sf = "mappin",
                        hex = "#E02424", lat = coord[0], lon = coord[1],
                    )
                )
                // Un punto dentro de la caja del pueblo cuenta como destino del pueblo.
                p.cajaPueblo?.let { caja ->
                    if (caja.size == 4
                        && coord[0] >= caja[0] && coord[0] <= caja[2]
                        && coord[1] >= caja[1] && coord[1] <= caja[3]
                    ) pueblo = true
                }
            }
        }
        // Runs last so the frame also covers the punto mark added above.
        for (marca in marcas) {
            cajas.add(cajaDe(marca.lat, marca.lon))
        }

        // encuadre is null when no box was collected.
        return DestinoInfo(encuadre = unir(cajas), marcas = marcas, pueblo = pueblo, remonte = remonte)
    }

    /** Ruta que abre el plano enfocado en el destino de la acción. */
    fun rutaMapa(estacion: String, a: EsquiInfo.Accion, f: EsquiEstacionFicha?): String {
        if (f == null) return EsquiEstacionLogica.rutaPlano(estacion)
        val destino = destino(a, plano(f))

        // Focus priority: remonte, then pista, then first mark, then frame centre, then the plain
        // plano.
        destino.remonte?.let {
            return EsquiEstacionLogica.rutaPlano(estacion, EsquiEstacionElegido.Remonte(it))
        }

        // Takes the first pista of the action present in the ficha and routes by its id, not its
        // n.
        var pistaNombre: EsquiEstacionFicha.Pista? = null
        for (n in a.pistas) {
            pistaNombre = f.pistas.firstOrNull { it.n == n }
            if (pistaNombre != null) break
        }
        pistaNombre?.let {
            return EsquiEstacionLogica.rutaPlano(estacion, EsquiEstacionElegido.Pista(it.id))
        }

        destino.marcas.firstOrNull()?.let {
            return EsquiEstacionLogica.rutaPlanoMarca(
                estacion, it.lat, it.lon, it.nombre,
                if (it.clase.isEmpty()) null else it.clase, destino.pueblo,
            )
        }

        destino.encuadre?.let {
            // Centre of the frame: [42.0, 1.0, 42.2, 1.4] gives 42.1, 1.2.
            val lat = (it[0] + it[2]) / 2.0
            val lon = (it[1] + it[3]) / 2.0
            return EsquiEstacionLogica.rutaPlanoMarca(
                estacion, lat, lon, a.marca ?: a.titulo,
                "zona", destino.pueblo,
            )
        }

        // Sin destino usable: el plano sin foco.
        return EsquiEstacionLogica.rutaPlano(estacion)
    }

    /** Las capas del plano de la ficha, ya interpretadas para `destino`. */
    fun plano(f: EsquiEstacionFicha): PlanoInfo {
        // Pistas and remontes without n are dropped, because actions refer to them by n.
        val pistas = f.pistas.mapNotNull { p ->
            p.n?.let {
                PistaInfo(n = it, nombre = p.nombre, hex = p.hex, caja = p.caja, etiqueta = p.etiqueta)
            }
        }
        val servicios = f.servicios.map {
            Marca("info-${it.id}", it.clase, it.nombre, it.sf, it.hex, it.lat, it.lon)
        }
        val aparcamientos = f.aparcamientos.map {
            Marca("info-${it.id}", it.clase, it.nombre, it.sf, it.hex, it.lat, it.lon)
        }
        val parques = f.parques
        val sitios = f.pueblo?.sitios.orEmpty().map {
            Marca("info-${it.id}", it.clase, it.nombre, it.sf, it.hex, it.lat, it.lon)
        }
        val rotulos = f.rotulos
        val zonas = f.pueblo?.zonas.orEmpty()
        val cajaPueblo = f.pueblo?.caja
        val remontes = f.remontes.mapNotNull { r -> r.n?.let { RemonteInfo(n = it, id = r.id) } }
        return PlanoInfo(pistas, servicios, aparcamientos, parques, sitios, rotulos, zonas, cajaPueblo, remontes)
    }

    // endregion
}
