package com.belradex.fitxo

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** Atajos sobre [EsquiEstacionLogica] para la ficha de estación. */
internal fun EsquiEstacionFicha.Companion.numeros(e: JsonElement?): List<Double>? = EsquiEstacionLogica.numeros(e)

/**
 * Nullable result, unlike numeros and textos, which return lists.
 */
internal fun EsquiEstacionFicha.Companion.numero(e: JsonElement?): Double? = EsquiEstacionLogica.numero(e)

internal fun EsquiEstacionFicha.Companion.textos(e: JsonElement?): List<String> = EsquiEstacionLogica.textos(e)

/**
 * Accepts null yet always returns a non-null String.
 */
internal fun EsquiEstacionFicha.Companion.hexColor(c: String?): String = EsquiEstacionLogica.hexColor(c)

// La estación de esquí: todo lo PURO y testeable que toca la estación sin UI ni
// red — las rutas de sus pantallas, la búsqueda de pistas y remontes, los grupos
// de las listas, los textos de las fichas, el formateo de cifras y los lectores
// tolerantes del JSON.
object EsquiEstacionLogica {

    /**
     * RUTA — pantalla de lista. Lleva la estación y la PESTAÑA inicial
     * (true = remontes, false = pistas).
     */
    const val RUTA_LISTA = "/entrenar/esqui/lista"

    /**
     * RUTA — ficha individual (pista, remonte o zona). Lleva la estación y la
     * clave de lo elegido.
     */
    const val RUTA_FICHA = "/entrenar/esqui/ficha"

    /**
     * RUTA — plano 3D de la estación. Lleva la estación y, OPCIONAL, lo elegido
     * («pista:CLAVE» o «remonte:ID») o una marca suelta.
     */
    const val RUTA_PLANO = "/entrenar/esqui/plano3d"

    /**
     * RUTA — «Cómo llegar»: lleva la estación, el destino y el título.
     */
    const val RUTA_COMO_LLEGAR = "/entrenar/esqui/ruta"

    // Colores (hex) para la pantalla.
    const val HEX_ACENTO = "#1E7FD8"
    const val HEX_REMONTE = "#4B5563"
    const val HEX_ZONA_FAMILIA = "#16A34A"

    private val T = EsquiEstacionTextos

    private val pareceNumero = Regex("\\d+")

    // TIPOS de remonte en el ORDEN en que se listan; los tipos que no están aquí
    // van detrás (ver [remontesPorTipo]).
    val ordenTiposRemonte = listOf("telecabina", "teleferico", "telesilla", "telesqui", "cinta", "remonte")

    // Conversiones exactas: 1 mi = 1 609,344 m · 1 ft = 0,3048 m.
    private const val M_POR_MI = 1609.344
    private const val M_POR_FT = 0.3048

    // =========================================================================
    //  RUTAS
    // =========================================================================

    /** Codifica UN trozo de URL (una estación, una clave de pista, un id de remonte). */
    private fun cod(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** La ruta a la ficha de una estación en la API. */
    fun rutaFicha(estacion: String) = "api/movil/esqui/estacion?id=${cod(estacion)}"

    /** De un link de ficha de estación («api/movil/esqui/estacion?…») saca el valor
     *  del parámetro de la consulta, URL-decodificado, o null si el link no es una
     *  ficha de estación o el valor queda vacío. */
    fun estacionDeFicha(ficha: String?): String? {
        val t = ficha?.takeIf { it.trimStart('/').startsWith("api/movil/esqui/estacion?") }
            ?: return null
        val s = t.substringAfter('?').split('&')
            .firstOrNull { it.startsWith("id=") }?.removePrefix("id=") ?: return null
        return runCatching { URLDecoder.decode(s, "UTF-8") }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /** RUTA — la lista de pistas o de remontes de una estación. `remontes` abre la
     *  pestaña Remontes; false, la de Pistas. */
    fun rutaLista(estacion: String, remontes: Boolean) =
        "$RUTA_LISTA?estacion=${cod(estacion)}" + "&pestana=" + (if (remontes) "remontes" else "pistas")

    /** La ficha individual de una pista. */
    fun rutaFichaPista(estacion: String, id: String): String =
        "$RUTA_FICHA?estacion=${cod(estacion)}&pista=${cod(id)}"

    /** La ficha individual de un remonte. */
    fun rutaFichaRemonte(estacion: String, id: String): String =
        "$RUTA_FICHA?estacion=${cod(estacion)}&remonte=${cod(id)}"

    /** La ficha individual de una zona. */
    fun rutaFichaZona(estacion: String, id: String): String =
        "$RUTA_FICHA?estacion=${cod(estacion)}&zona=${cod(id)}"

    /** La ficha de lo elegido, sea pista o remonte. */
    fun rutaFichaDe(estacion: String, e: EsquiEstacionElegido): String = when (e) {
        is EsquiEstacionElegido.Pista -> rutaFichaPista(estacion, e.id)
        is EsquiEstacionElegido.Remonte -> rutaFichaRemonte(estacion, e.id)
    }

    /** El plano 3D, opcionalmente con algo ya elegido. */
    fun rutaPlano(estacion: String, elegido: EsquiEstacionElegido? = null): String {
        val partes = mutableListOf("estacion=${cod(estacion)}")
        when (elegido) {
            is EsquiEstacionElegido.Pista -> partes += "elegir=" + cod("pista:" + elegido.id)
            is EsquiEstacionElegido.Remonte -> partes += "elegir=" + cod("remonte:" + elegido.id)
            null -> {}
        }
        return "$RUTA_PLANO?" + partes.joinToString("&")
    }

    /** El plano 3D con una marca suelta en unas coordenadas. */
    fun rutaPlanoMarca(
        estacion: String,
        lat: Double,
        lon: Double,
        nombre: String,
        tipo: String?,
        pueblo: Boolean = false,
    ): String {
        val partes = mutableListOf(
            "estacion=${cod(estacion)}",
            "marca=" + numeroUrl(lat) + "," + numeroUrl(lon),
            "nombre=${cod(nombre)}",
        )
        if (!tipo.isNullOrEmpty()) partes += "tipo=${cod(tipo)}"
        if (pueblo) partes += "pueblo=1"
        return "$RUTA_PLANO?" + partes.joinToString("&")
    }

    /** Un número para la URL: como mucho 6 decimales y sin ceros de cola. */
    fun numeroUrl(x: Double): String =
        BigDecimal.valueOf(x).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /** RUTA — pantalla de «Cómo llegar» para un destino. */
    fun rutaComoLlegar(estacion: String, destino: String, titulo: String): String =
        "$RUTA_COMO_LLEGAR?estacion=${cod(estacion)}&destino=${cod(destino)}&titulo=${cod(titulo)}"

    /** La imagen llega RELATIVA a la base y se completa; una URL absoluta se deja. */
    fun urlImagen(ruta: String) =
        if (ruta.startsWith("http")) ruta
        else BuildConfig.SERVIDOR.trimEnd('/') + "/" + ruta.trimStart('/')

    /** Redondeo a N decimales. */
    private fun redondear(x: Double, dec: Int): Double {
        var f = 1.0; repeat(dec) { f *= 10.0 }
        return (x * f).roundToLong() / f
    }

    // =========================================================================
    //  COLORES
    // =========================================================================

    /** El color de una pista → su color hex. */
    fun hexColor(color: String?): String = when (color) {
        "azul" -> "#1E7FD8"
        "roja" -> "#E02424"
        "negra" -> "#1A1A1A"
        "verde" -> "#1FA34A"
        "naranja" -> "#F28C1E"
        else -> HEX_ACENTO
    }

    /** La atribución larga → una corta apta para un pie, o la larga si no se reconoce. */
    fun atribucionCorta(larga: String) = buildList {
        if ("IGN" in larga) add(T.t("Relieve © IGN-CNIG"))
        if ("OpenStreetMap" in larga) add(T.t("Pistas © OpenStreetMap"))
    }.ifEmpty { listOf(larga) }.joinToString(" · ")

    // =========================================================================
    //  BÚSQUEDA
    // =========================================================================

    /** Minúsculas sin diacríticos, y todo lo que NO es letra o número se vuelve
     *  un único separador entre palabras. */
    fun normalizar(s: String): String {
        val plano = Normalizer.normalize(s, Normalizer.Form.NFD)
            .filterNot { it in '\u0300'..'\u036F' }
            .lowercase()
        val sb = StringBuilder()
        var partido = false
        for (c in plano) {
            if (c in 'a'..'z' || c in '0'..'9') {
                if (partido && sb.isNotEmpty()) sb.append(' ')
                sb.append(c)
                partido = false
            } else partido = true
        }
        return sb.toString()
    }

    /** La referencia normalizada y sin espacios. */
    private fun compacto(s: String): String = normalizar(s).replace(" ", "")

    /** Toda la estación como una lista plana, pistas primero. La categoría es el
     *  color de la pista («otra» si no tiene) o «remontes» para un remonte. */
    fun buscables(f: EsquiEstacionFicha): List<EsquiEstacionBuscable> =
        f.pistas.map { EsquiEstacionBuscable(EsquiEstacionElegido.Pista(it.id), it.n, it.nombre, it.clave, it.color ?: "otra") } +
        f.remontes.map { EsquiEstacionBuscable(EsquiEstacionElegido.Remonte(it.id), it.n, it.nombre, it.clave, "remontes") }

    /**
     * La búsqueda propiamente dicha. Filtra por categoría (sin filtros pasa todo) y
     * devuelve lo que casa ordenado por puntos; a igualdad, en el orden de entrada.
     * Sin consulta devuelve todo lo filtrado.
     *
     *  · Referencia igual a la consulta: 100; referencia que empieza por ella (2+
     *    caracteres): 90. Si la consulta parece un número, no cuenta nada más.
     *  · Nombre que empieza por la consulta: 80; todas las palabras empiezan alguna
     *    palabra del nombre: 70; o alguna de la clave: 50.
     */
    fun buscar(
        items: List<EsquiEstacionBuscable>,
        q: String,
        filtros: Set<String> = emptySet(),
    ): List<EsquiEstacionBuscable> {
        val qn = normalizar(q)
        val qCompacta = qn.replace(" ", "")
        val pool = items.filter { filtros.isEmpty() || it.categoria in filtros }
        if (qn.isEmpty()) return pool
        val palabras = qn.split(' ')
        val esNumero = pareceNumero.matches(qCompacta)
        return pool.mapIndexedNotNull { i, it ->
            val p = puntos(qCompacta, esNumero, qn, palabras, it)
            if (p > 0) Triple(i, it, p) else null
        }.sortedWith(compareByDescending<Triple<Int, EsquiEstacionBuscable, Int>> { it.third }
            .thenBy { it.first }).map { it.second }
    }

    /** Los puntos de un elemento para la consulta. Una referencia vacía no casa nunca. */
    private fun puntos(
        qCompacta: String,
        esNumero: Boolean,
        qNormal: String,
        palabras: List<String>,
        it: EsquiEstacionBuscable,
    ): Int {
        val ref = it.n?.let { n -> compacto(n) }.orEmpty()
        return when {
            ref.isNotEmpty() && ref == qCompacta -> 100
            ref.isNotEmpty() && qCompacta.length >= 2 && ref.startsWith(qCompacta) -> 90
            esNumero -> 0 // una consulta numérica solo busca por referencia
            else -> {
                val n = normalizar(it.nombre)
                val cl = it.clave.split(' ')
                when {
                    n.startsWith(qNormal) -> 80
                    palabras.all { w -> n.split(' ').any { t -> t.startsWith(w) } } -> 70
                    palabras.all { w -> cl.any { t -> t.startsWith(w) } } -> 50
                    else -> 0
                }
            }
        }
    }

    /** Si una pista pasa los filtros de color (sin filtros pasa todo). */
    fun pasa(p: EsquiEstacionFicha.Pista, filtros: Set<String>): Boolean =
        filtros.isEmpty() || (p.color ?: "otra") in filtros

    /** Si los remontes pasan los filtros (sin filtros pasan). */
    fun pasaRemontes(filtros: Set<String>): Boolean =
        filtros.isEmpty() || "remontes" in filtros

    /** Puntuación de un nombre para una consulta normalizada: 0 si no casa; 3 si es
     *  igual, 2 si empieza por ella, 1 si todas sus palabras empiezan alguna palabra
     *  del nombre. */
    fun casa(texto: String?, qn: String): Int {
        if (texto == null || qn.isEmpty()) return 0
        val t = normalizar(texto)
        if (t == qn) return 3
        if (t.startsWith(qn)) return 2
        val tokens = t.split(' ')
        return if (qn.split(' ').all { q -> tokens.any { it.startsWith(q) } }) 1 else 0
    }

    // =========================================================================
    //  PISTAS POR COLOR
    // =========================================================================

    /** Las pistas repartidas por color en el orden del resumen; las de un color que
     *  el resumen no trae van al final en «Otras». */
    fun porColor(f: EsquiEstacionFicha, pistas: List<EsquiEstacionFicha.Pista>): List<EsquiEstacionGrupo> {
        val grupos = mutableListOf<EsquiEstacionGrupo>()
        for (c in f.resumen?.porColor.orEmpty()) {
            val de = pistas.filter { it.color == c.color }
            if (de.isNotEmpty()) grupos += EsquiEstacionGrupo(
                c.color, c.plural + " " + c.dificultad.lowercase(), de.size.toString(), c.hex, de,
            )
        }
        val teMas = pistas.filter { p -> f.resumen?.porColor.orEmpty().none { it.color == p.color } }
        if (teMas.isNotEmpty()) grupos += EsquiEstacionGrupo("otra", T.t("Otras"), teMas.size.toString(), null, teMas)
        return grupos
    }

    // =========================================================================
    //  PISTAS POR ZONAS
    // =========================================================================

    /** Las pistas repartidas por zona en el orden del resumen, con el número de
     *  pistas y la longitud sumada; las que no tienen zona conocida van al final. */
    fun porZona(
        f: EsquiEstacionFicha,
        pistas: List<EsquiEstacionFicha.Pista>,
        millas: Boolean = false,
    ): List<EsquiEstacionGrupo> {
        val grupos = mutableListOf<EsquiEstacionGrupo>()
        for (z in f.resumen?.zonas.orEmpty()) {
            val de = pistas.filter { it.zona == z.nombre }
            if (de.isNotEmpty()) {
                val longitud = de.sumOf { it.longitudM ?: 0.0 }
                grupos += EsquiEstacionGrupo(
                    "z:" + z.nombre, z.nombre, de.size.toString() + " · " + distancia(longitud, millas), null, de,
                )
            }
        }
        val teMas = pistas.filter { p -> f.resumen?.zonas.orEmpty().none { it.nombre == p.zona } }
        if (teMas.isNotEmpty()) grupos += EsquiEstacionGrupo("z:otra", T.t("Sin zona"), teMas.size.toString(), null, teMas)
        return grupos
    }

    /** Los remontes agrupados por tipo en el orden de [ordenTiposRemonte]; los tipos
     *  que no están en la lista van detrás, y se omiten los tipos vacíos. */
    fun remontesPorTipo(rs: List<EsquiEstacionFicha.Remonte>): List<Pair<String, List<EsquiEstacionFicha.Remonte>>> {
        val conocidos = ordenTiposRemonte
        val ajenos = rs.map { it.tipo }.filterNot { it in conocidos }.distinct()
        return (conocidos + ajenos).mapNotNull { t ->
            rs.filter { it.tipo == t }.takeIf { it.isNotEmpty() }?.let { t to it }
        }
    }

    /** La línea bajo el nombre de una pista: longitud, desnivel y el color (en la
     *  vista por zonas) o la zona (en la vista por colores). */
    fun lineaPista(p: EsquiEstacionFicha.Pista, porZona: Boolean, millas: Boolean = false): String {
        val partes = buildList {
            p.longitudM?.let { add(distancia(it, millas)) }
            p.desnivelM?.let { add("−" + altura(it, millas)) }
            if (porZona) p.colorNombre?.let { add(it) } else p.zona?.let { add(it) }
            // Sin trazado en el plano se dice de entrada.
            if (p.lineas.isEmpty()) add(T.t("sin trazado"))
        }
        return partes.joinToString(" · ")
    }

    /** La línea bajo el nombre de un remonte: su referencia, lo que sube y si no
     *  tiene trazado. */
    fun lineaRemonte(r: EsquiEstacionFicha.Remonte, millas: Boolean = false): String =
        listOfNotNull(r.n, r.desnivelM?.let { "+" + altura(it, millas) },
            if (r.lineas.isEmpty()) T.t("sin trazado") else null).joinToString(" · ")

    // =========================================================================
    //  ZONAS DE FAMILIA
    // =========================================================================

    /** Las zonas de familia que casan con la consulta por su nombre, su etiqueta, sus
     *  otros nombres, los nombres y referencias de sus pistas o su clave. Vacía si la
     *  consulta queda vacía. */
    fun buscarZonasFamilia(f: EsquiEstacionFicha, q: String): List<EsquiEstacionFicha.ZonaFamilia> {
        val qn = normalizar(q)
        if (qn.isEmpty()) return emptyList()
        return f.zonasFamilia.filter { z ->
            val piezas = buildList {
                add(z.nombre)
                add(z.etiqueta)
                addAll(z.otrosNombres)
                for (c in z.pistas) f.pista(c)?.let { p ->
                    add(p.nombre)
                    p.n?.let { add(it) }
                }
                z.clave?.let { add(it) }
            }
            piezas.maxOf { casa(it, qn) } > 0
        }
    }

    /** La etiqueta de la zona seguida de las pistas por las que pasa (su referencia
     *  o, si no tiene, su nombre); sin pistas conocidas, solo la etiqueta. */
    fun detalleZonaFamilia(z: EsquiEstacionFicha.ZonaFamilia, f: EsquiEstacionFicha): String {
        val nombres = z.pistas.mapNotNull { f.pista(it)?.let { p -> p.n ?: p.nombre } }
        if (nombres.isEmpty()) return z.etiqueta
        val lista = if (nombres.size == 1) nombres[0]
            else nombres.dropLast(1).joinToString(", ") + T.t(" y ") + nombres.last()
        return z.etiqueta + " · " + lista
    }

    /** La zona de familia a la que pertenece la pista, o null si no está en ninguna. */
    fun zonaFamiliaDe(pista: String, f: EsquiEstacionFicha): EsquiEstacionFicha.ZonaFamilia? =
        f.zonasFamilia.firstOrNull { pista in it.pistas }

    // =========================================================================
    //  CIFRAS Y TEXTOS DE LA FICHA
    // =========================================================================

    /** Las cifras de la ficha de una pista, solo las que tiene. */
    fun cifrasPista(p: EsquiEstacionFicha.Pista, millas: Boolean = false): List<EsquiEstacionCifra> {
        val cifras = mutableListOf<EsquiEstacionCifra>()
        p.longitudM?.let { cifras += EsquiEstacionCifra("Longitud", distancia(it, millas)) }
        p.desnivelM?.let { cifras += EsquiEstacionCifra("Desnivel", altura(it, millas)) }
        p.pendientePct?.let { cifras += EsquiEstacionCifra("Pendiente media", entero(it) + " %") }
        p.cotaSalida?.let { cifras += EsquiEstacionCifra("Salida", altura(it, millas)) }
        p.cotaLlegada?.let { cifras += EsquiEstacionCifra("Llegada", altura(it, millas)) }
        return cifras
    }

    /** Las cifras de la ficha de un remonte, solo las que tiene. */
    fun cifrasRemonte(r: EsquiEstacionFicha.Remonte, millas: Boolean = false): List<EsquiEstacionCifra> {
        val cifras = mutableListOf<EsquiEstacionCifra>()
        r.desnivelM?.let { cifras += EsquiEstacionCifra("Desnivel", altura(it, millas)) }
        r.longitudM?.let { cifras += EsquiEstacionCifra("Longitud", distancia(it, millas)) }
        r.cotaBase?.let { cifras += EsquiEstacionCifra("Base", altura(it, millas)) }
        r.cotaCima?.let { cifras += EsquiEstacionCifra("Cima", altura(it, millas)) }
        return cifras
    }

    /** El subtítulo de una pista: el color con su dificultad en minúscula, y la zona. */
    fun subtituloPista(p: EsquiEstacionFicha.Pista): String {
        val color = p.colorNombre?.let { c -> p.dificultad?.let { c + " " + it.lowercase(Locale.ROOT) } ?: c }
        return listOfNotNull(color, p.zona).joinToString(" · ")
    }

    /** Cómo se llega a un remonte: desde su cima, o bajando por las pistas dadas. */
    fun comoSeLlega(por: List<String>): String = when {
        por.isEmpty() -> T.t("Sale de su cima")
        else -> T.f("Y bajando por %s", por.joinToString(T.t(" y ")))
    }

    /** «La has bajado…» de una pista: las veces y, si son varios, los días. */
    fun lasHasBajado(t: EsquiEstacionFicha.TuyoPista): String =
        T.f("La has bajado %s%s.", veces(t.veces), if (t.dias > 1) T.f(" en %d días", t.dias) else "")

    /** Las fuentes de los datos de la ficha: el plano oficial con su fecha al revés
     *  (si las medidas son suyas), las cotas (si se muestran) y el trazado. */
    fun fuentes(f: EsquiEstacionFicha, medidasDelPlano: Boolean, conCotas: Boolean): String {
        val partes = mutableListOf<String>()
        if (medidasDelPlano) {
            f.plano?.let { plano ->
                partes += T.f(
                    "Longitud y desnivel: plano oficial (%s)",
                    plano.fecha.split("-").reversed().joinToString("-"),
                )
            }
        }
        if (conCotas) {
            f.cotas?.let { partes += T.f("Cotas: %s", it) }
        }
        partes += T.f("Trazado: %s", f.atribucion)
        return partes.joinToString(" · ")
    }

    /** El pie del plano según la vista. */
    fun pieDePlano(vista: String?): String =
        T.t(if (vista == "cenital") "Desde arriba, con el sur arriba como en el plano de pistas"
            else "La estación desde Pradollano, con el Veleta al fondo")

    // =========================================================================
    //  FORMATEO — con los separadores de la local de la app
    // =========================================================================

    /** Entero redondeado; a partir de cinco cifras lleva separador de miles. */
    fun entero(v: Double): String {
        val r = redondo(v)
        val neg = r < 0
        val s = kotlin.math.abs(r).toString()
        if (s.length < 5) return (if (neg) "-" else "") + s
        return (if (neg) "-" else "") + s.reversed()
            .mapIndexed { i, c -> if (i > 0 && i % 3 == 0) T.miles + c else c.toString() }
            .joinToString("").reversed()
    }

    /** Decimal con el separador decimal de la local; la parte entera con sus miles. */
    fun decimal(v: Double, dec: Int): String {
        if (dec <= 0) return entero(v)
        val s = String.format(Locale.ROOT, "%." + dec + "f", v)
        val partes = s.split('.')
        val d = partes[0].toDoubleOrNull() ?: return partes.joinToString(T.decimal)
        val ent = if (partes[0].startsWith("-") && d == 0.0) "-0" else entero(d)
        return ent + T.decimal + partes.getOrElse(1) { "" }
    }

    /** Una distancia: en millas, o en metros por debajo de un kilómetro y en
     *  kilómetros desde ahí. */
    fun distancia(m: Double, millas: Boolean = false): String =
        if (millas) decimal(m / M_POR_MI, 1) + " mi"
        else if (m < 1000) entero(m) + " m" else decimal(m / 1000, 1) + " km"

    /** Kilómetros esquiables, o su equivalente en millas. */
    fun kmEsquiables(km: Double, millas: Boolean = false): String =
        if (millas) entero(km * 1000 / M_POR_MI) + " mi"
        else entero(km) + " km"

    /** Una altura o desnivel, en metros o en pies. */
    fun altura(m: Double, millas: Boolean = false): String =
        if (millas) entero(m / M_POR_FT) + " ft"
        else entero(m) + " m"

    /** Tiempo de viaje a partir de segundos, con horas desde la primera hora. */
    fun tiempo(s: Double): String {
        val t = redondo(s).toInt()
        return if (t >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", t / 3600, (t % 3600) / 60, t % 60)
               else String.format(Locale.ROOT, "%d:%02d", t / 60, t % 60)
    }

    /** Velocidad, en km/h o en millas por hora. */
    fun velocidad(kmh: Double, millas: Boolean = false): String =
        if (millas) entero(kmh * 1000 / M_POR_MI) + " mph"
        else entero(kmh) + " km/h"

    /** Las veces que se ha bajado una pista. */
    fun veces(n: Int): String =
        if (n == 1) T.t("1 vez") else T.f("%d veces", n)

    /** Redondeo con los medios lejos de cero. */
    fun redondo(x: Double): Long = if (x < 0) -(-x).roundToLong() else x.roundToLong()

    // =========================================================================
    //  LECTORES DE JSON (JsonElement → valor, o null si no encaja)
    // =========================================================================

    /** Un número suelto ESTRICTO (rechaza textos entre comillas). */
    fun numero(e: JsonElement?): Double? = (e as? JsonPrimitive)
        ?.takeIf { !it.isString }?.doubleOrNull

    /** Un ARRAY de números. Todo o nada: si UN elemento no es número, null. */
    fun numeros(e: JsonElement?): List<Double>? {
        val a = e as? JsonArray ?: return null
        return a.map { numero(it) ?: return null }
    }

    /** Un array de textos; se saltan los elementos que no lo son. */
    fun textos(e: JsonElement?): List<String> =
        (e as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            ?: emptyList()

    /** Un booleano suelto, o null si no lo es. */
    fun siNo(e: JsonElement?): Boolean? = (e as? JsonPrimitive)?.booleanOrNull
}
