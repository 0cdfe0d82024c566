package com.belradex.fitxo

import java.text.NumberFormat
import java.util.Locale

/** Lógica pura del directorio de restaurantes. */
object EsquiRestaurantesLogica {

    fun ruta(estacion: String) = "api/movil/esqui/restaurantes?estacion=${EsquiDirectorioLogica.codificar(estacion)}"
    fun fichaEstacion(estacion: String) = "api/movil/esqui/estacion?id=${EsquiDirectorioLogica.codificar(estacion)}"

    /** Parámetro `id` de un enlace de ficha de estación, o null si no lo trae. */
    fun estacion(ficha: String): String? {
        if ('?' !in ficha) return null
        for (item in ficha.substringAfter('?').split('&')) {
            // With no '=', the key is "", so the item is skipped. The first "id" wins, even if it
            // is empty.
            if (item.substringBefore('=', "") != "id") continue
            val v = EsquiDirectorioLogica.descodificar(item.substringAfter('='))
            // An empty value counts as missing.
            return v.ifEmpty { null }
        }
        return null
    }
    fun sitioAviso(id: String) = "r:$id"
    fun marcaMapa(id: String) = "restaurante-$id"

    const val HEX = "#EA580C"  // color del pin del mapa
    // fork.knife: glifo de SF Symbols para el pin.
    const val SF = "fork.knife"

    /** Familia de un filtro ("terraza", "tipo:pizza") para aplicar OR. */
    fun grupo(id: String): String = when {
        id.startsWith("tipo:") -> "tipo"
        id.startsWith("zona:") -> "zona"
        else -> id
    }

    /** Las familias se combinan Y entre sí y O dentro de cada una. */
    fun pasa(r: EsquiRestaurantesVM.Restaurante, elegidos: Set<String>): Boolean {
        val tipos = ArrayList<String>()
        val zonas = ArrayList<String>()
        for (id in elegidos) {
            when (grupo(id)) {
                "terraza" -> if (r.terraza != true) return false
                "premium" -> if (!r.premium) return false
                "tipo" -> tipos.add(id.removePrefix("tipo:"))
                "zona" -> zonas.add(id.removePrefix("zona:"))
                "domicilio" -> if (r.domicilio != true && r.llevar != true) return false
                "novedad" -> if (!r.novedad) return false
            }
        }
        // Within the type family, one shared type is enough.
        if (tipos.isNotEmpty() && tipos.none { r.tipos.contains(it) }) return false
        // A null subzona compares as "-", so it only matches a chosen "zona:-".
        if (zonas.isNotEmpty() && r.zona !in zonas && (r.subzona ?: "-") !in zonas) return false
        return true
    }

    fun filtrar(rs: List<EsquiRestaurantesVM.Restaurante>, elegidos: Set<String>) =
        rs.filter { pasa(it, elegidos) }

    /** Filas de la tira, según las cuenta el servidor o por defecto. Devuelve Pair(tipos, resto). */
    fun filas(
        filtros: List<EsquiDirectorioFiltro>,
        tipos: List<EsquiDirectorioFiltro>,
        filtros2: List<EsquiDirectorioFiltro>,
        t: (String) -> String = { it },
    ): Pair<List<EsquiDirectorioFiltro>, List<EsquiDirectorioFiltro>> {
        // Rows sent by the server are used as they are. The local split of `filtros` is only built
        // when both server lists are empty.
        if (tipos.isNotEmpty() || filtros2.isNotEmpty()) return Pair(tipos, filtros2)
        val todos = EsquiDirectorioFiltro("todos", t("Todos"))
        val saleTipos = mutableListOf(todos)
        val entra = mutableListOf(todos)
        for (f in filtros) {
            if (f.id == "todos") continue
            (if (f.id.startsWith("tipo:")) saleTipos else entra).add(f)
        }
        return Pair(saleTipos, if (entra.size <= 1) emptyList() else entra)
    }

    /** Busca `q` en los textos del restaurante. */
    fun casaBusqueda(r: EsquiRestaurantesVM.Restaurante, q: String) =
        EsquiDirectorioLogica.casaTexto(
            listOf(r.nombre, r.linea, r.sitio, r.nota.orEmpty(), r.edificio?.nombre.orEmpty(), r.zonaTitulo,
                r.tipos.joinToString(" ")),
            q,
        )

    /** Lo que se ve con los filtros elegidos y la búsqueda escrita. */
    fun vistos(rs: List<EsquiRestaurantesVM.Restaurante>, tipo: String?, filtro2: String?, q: String): List<EsquiRestaurantesVM.Restaurante> {
        val elegidos = EsquiDirectorioLogica.elegidos(tipo, filtro2)
        return rs.filter { pasa(it, elegidos) && casaBusqueda(it, q) }
    }

    /**
     * Los filtros de la hoja de filtros: los de la tira SIN el "Todos",
     * más la fila de precio (atajo local).
     */
    fun filtrosHoja(filtros2: List<EsquiDirectorioFiltro>): List<EsquiDirectorioFiltro> {
        val base = filtros2.filter { it.id != "todos" }
        val precios = (1..3).map { nivel ->
            EsquiDirectorioFiltro("precio:$nivel", "€".repeat(nivel), sf = "eurosign")
        }
        return base + precios
    }

    /**
     * Aplica lo elegido en la hoja de filtros: el precio y "Quiero ir" se
     * miran aquí y el resto de filtros pasa por [pasa].
     */
    fun conHoja(rs: List<EsquiRestaurantesVM.Restaurante>, hoja: Set<String>, quieroIr: Boolean): List<EsquiRestaurantesVM.Restaurante> {
        val precios = hoja.mapNotNull {
            // A "precio:" id that is not a number is ignored.
            if (it.startsWith("precio:")) it.removePrefix("precio:").toIntOrNull() else null
        }.toSet()
        // Price ids are taken out here because [pasa] does not know them.
        val sobreElServidor = hoja.filterNot { it.startsWith("precio:") }.toSet()
        return rs.filter { r ->
            if (quieroIr && !r.quieroIr) return@filter false
            // The price level is the length of `precio`, capped at 3, so "€€€€" counts as level 3.
            // A missing or empty price gives 0, which never matches levels 1–3, so such
            // restaurants drop out whenever any price is chosen.
            if (precios.isNotEmpty() && minOf(r.precio.orEmpty().length, 3) !in precios) return@filter false
            pasa(r, sobreElServidor)
        }
    }

    fun contador(n: Int, t: (String) -> String = { it }): String =
        if (n == 1) t("1 restaurante") else EsquiDirectorioLogica.formato(t("%ld restaurantes"), n)

    /** Aplica un voto al marcador del restaurante. */
    fun votar(r: EsquiRestaurantesVM.Restaurante, voto: Int): EsquiRestaurantesVM.Restaurante {
        val (arriba, abajo, nuevoVoto) = EsquiDirectorioLogica.votar(r.arriba, r.abajo, r.voto, voto)
        return r.copy(arriba = arriba, abajo = abajo, voto = nuevoVoto)
    }

    fun buscar(d: EsquiRestaurantesVM?, id: String): EsquiRestaurantesVM.Restaurante? =
        d?.restaurantes?.firstOrNull { it.id == id }

    /** Sustituye un restaurante por su id. */
    fun poner(d: EsquiRestaurantesVM, r: EsquiRestaurantesVM.Restaurante): EsquiRestaurantesVM {
        val i = d.restaurantes.indexOfFirst { it.id == r.id }
        // An unknown id returns `d` unchanged.
        if (i < 0) return d
        val lista = d.restaurantes.toMutableList()
        lista[i] = r
        return d.copy(restaurantes = lista)
    }

    /** Si el restaurante nuevo no trae galería, conserva la que tenía antes. */
    fun conservarGaleria(nuevo: EsquiRestaurantesVM.Restaurante, antes: EsquiRestaurantesVM.Restaurante?) =
        nuevo.copy(fotos = nuevo.fotos ?: antes?.fotos)

    /** Clave de las fotos de un restaurante, o de un hotel si el id lleva "hotel-". */
    fun sitioFotos(estacion: String, id: String): String =
        if (id.startsWith("hotel-")) "hotel:$estacion:${id.removePrefix("hotel-")}" else "restaurante:$estacion:$id"

    /** Insignias que se enseñan (el "Domicilio" y el "Para llevar" valen una sola). */
    fun insignias(r: EsquiRestaurantesVM.Restaurante): List<String> {
        val out = mutableListOf<String>()
        if (r.novedad) out.add("Novedad")
        if (r.premium) out.add("Premium")
        if (r.terraza == true) out.add("Terraza")
        // Only one of the two badges is shown, and delivery takes priority.
        if (r.domicilio == true) out.add("A domicilio") else if (r.llevar == true) out.add("Para llevar")
        return out
    }

    /** Lo mismo pero todas, para las chips de la ficha. */
    fun insigniasFicha(r: EsquiRestaurantesVM.Restaurante): List<String> {
        val out = mutableListOf<String>()
        if (r.novedad) out.add("Novedad")
        if (r.premium) out.add("Premium")
        if (r.terraza == true) out.add("Terraza")
        if (r.domicilio == true) out.add("A domicilio")
        if (r.llevar == true) out.add("Para llevar")
        return out
    }

    /**
     * Bajo el nombre, el tipo. Con un único tipo mostramos la `linea` que
     * manda el servidor; con varios tipos componemos el precio delante y
     * los nombres de todos los tipos.
     */
    fun lineaTipos(r: EsquiRestaurantesVM.Restaurante, filtros: List<EsquiDirectorioFiltro>): String? {
        // With zero or one type, the server's `linea` is shown unchanged, even if it is null.
        if (r.tipos.size <= 1) return r.linea
        val nombres = r.tipos.joinToString(", ") { id ->
            filtros.firstOrNull { it.id == "tipo:$id" }?.titulo
                ?: id.replaceFirstChar { it.uppercase() }
        }
        val precio = r.precio
        return if (precio.isNullOrEmpty()) nombres else "$precio · $nombres"
    }

    /** Aviso de que está dentro de un hotel. */
    fun dentroDe(r: EsquiRestaurantesVM.Restaurante, t: (String) -> String = { it }): String? =
        r.edificio?.let { EsquiDirectorioLogica.formato(t("Dentro del %@"), it.nombre) }

    fun fotosCarrusel(r: EsquiRestaurantesVM.Restaurante, extra: List<EsquiDirectorioFoto> = emptyList()) =
        EsquiDirectorioLogica.fotosCarrusel(r.foto, r.fotos, extra)

    /** Dentro del pueblo se llega a pie. */
    fun aPie(r: EsquiRestaurantesVM.Restaurante) = r.zona == "pradollano"

    /** Enlace de Google Maps hasta el restaurante. */
    fun comoLlegar(r: EsquiRestaurantesVM.Restaurante): String? {
        return if (r.punto.size == 2) EsquiDirectorioLogica.urlGoogle(r.punto[0], r.punto[1], aPie(r)) else null
    }

    /** Caja del mapa alrededor de los puntos. */
    fun caja(r: EsquiRestaurantesVM.Restaurante): List<Double> = EsquiDirectorioLogica.caja(listOf(r.punto), 0.0012)!!
    /**
     * A single restaurant gets a wider margin than a group.
     */
    fun caja(rs: List<EsquiRestaurantesVM.Restaurante>): List<Double>? = EsquiDirectorioLogica.caja(rs.map { it.punto }, 0.0008)

    /** Si hay restaurantes y todos están en el pueblo. */
    fun enPueblo(rs: List<EsquiRestaurantesVM.Restaurante>) =
        rs.isNotEmpty() && rs.all { it.zona == "pradollano" }

    /** Pines del mapa; con pocos restaurantes llevan el nombre a la vista. */
    fun marcas(rs: List<EsquiRestaurantesVM.Restaurante>, t: (String) -> String = { it }): List<EsquiDirectorioMarca> {
        // Up to 12 restaurants show their name on the pin; with 13 or more, the visible name is
        // blank but `titulo` is kept.
        val mostrarNombre = rs.size <= 12
        // Points without exactly two values get no pin. The first value is latitude and the second
        // is longitude.
        return rs.filter { it.punto.size == 2 }.map { r ->
            EsquiDirectorioLogica.marca(
                id = marcaMapa(r.id), lat = r.punto[0], lon = r.punto[1],
                sf = SF, hex = HEX,
                texto = if (mostrarNombre) r.nombre else "",
                nombre = r.nombre,
                t = t,
            )
        }
    }

    // El directorio guarda el id sin prefijo ("al-lado") pero el sitio
    // de Tripadvisor lleva el suyo ("restaurante-al-lado"), salvo los hoteles.
    fun rutaTripadvisor(estacion: String, id: String): String =
        "api/movil/esqui/tripadvisor?estacion=${EsquiDirectorioLogica.codificar(estacion)}" +
            "&sitio=${EsquiDirectorioLogica.codificar(if (id.startsWith("hotel-")) id else "restaurante-$id")}"

    fun tripadvisorValido(x: EsquiRestaurantesTripadvisor?): EsquiRestaurantesTripadvisor? {
        // Availability must be exactly true; null counts as unavailable.
        if (x?.disponible != true) return null
        val url = x.url
        if (url == null || !url.startsWith("https://")) return null
        return x
    }

    fun burbujas(nota: Double): List<Double> {
        // Rounds to the nearest half after clamping to 0–5, then fills five bubbles. For example,
        // 3.7 becomes 3.5, giving [1, 1, 1, 0.5, 0].
        val n = Math.round(nota.coerceIn(0.0, 5.0) * 2) / 2.0
        return (0 until 5).map { (n - it).coerceIn(0.0, 1.0) }
    }
    fun textoNota(nota: Double, en: Boolean = false): String =
        NumberFormat.getNumberInstance(if (en) Locale.UK else Locale("es", "ES")).apply { minimumFractionDigits = 1; maximumFractionDigits = 1 }.format(nota)

    fun textoOpiniones(n: Int, t: (String) -> String = { it }): String =
        EsquiDirectorioLogica.formato(t(if (n == 1) "%@ opinión" else "%@ opiniones"), EsquiDirectorioLogica.miles(n))

    fun fotosTripadvisor(x: EsquiRestaurantesTripadvisor?, t: (String) -> String = { it }): List<EsquiDirectorioFoto> {
        val c = tripadvisorValido(x) ?: return emptyList()
        // After validation, `url` is non-null and starts with https, so the photo link always has
        // a fallback.
        val enlace = c.urlFotos ?: c.url.orEmpty()
        // Non-https photos are dropped, and a missing credit is replaced by the default text.
        return c.fotos.orEmpty().filter { it.first.startsWith("https://") }.map {
            EsquiDirectorioFoto(url = it.first, credito = it.second ?: t("Foto: Tripadvisor"), enlace = enlace)
        }
    }

    suspend fun pedirTripadvisor(estacion: String, id: String): EsquiRestaurantesTripadvisor? {
        // Any failure in the request or in parsing becomes null.
        val x = runCatching { EsquiRestaurantesTripadvisor.de(Red.get(rutaTripadvisor(estacion, id))) }.getOrNull()
        return tripadvisorValido(x)
    }
}
