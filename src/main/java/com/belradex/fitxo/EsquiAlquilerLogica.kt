package com.belradex.fitxo

/**
 * Lógica del **directorio de tiendas de alquiler de esquí**: filtros de material y
 * de servicios, segmentos, búsqueda, chips (con la estrella **Premium** propia),
 * servicios, reserva, galería y marcas del mapa, sobre las ayudas compartidas de
 * [EsquiDirectorioLogica].
 */
object EsquiAlquilerLogica {

    /** Color de las marcas del mapa. */
    const val HEX = "#0F766E"

    /** Símbolo de las marcas del mapa. */
    const val SF = "tag.fill"

    /** Título de la ficha del alquiler. */
    const val TITULO_INFORMACION = "Información del alquiler"

    /** Los ids de material de la primera FILA de píldoras (esquí + snow), que por
     *  tanto NO reaparecen en la hoja “Más filtros”. */
    val ID_FILA = listOf("mat:esqui", "mat:snow")

    /** El chip premium PROPIO del directorio, que se añade a las tiendas premium. */
    val CHIP_PREMIUM = EsquiDirectorioChip("premium", "Premium", "star.fill")

    /** Id de la marca del mapa: `tienda-<id>`. */
    fun marcaMapa(id: String): String = "tienda-$id"

    /** Ruta del GET de las tiendas de una estación. */
    fun ruta(estacion: String): String =
        "api/movil/esqui/alquiler?estacion=${EsquiDirectorioLogica.codificar(estacion)}"

    /** Identifica la tienda en los avisos. */
    fun sitioAviso(id: String): String = "a:$id"

    /** Identidad de las FOTOS de una tienda dentro de su estación. */
    fun sitioFotos(estacion: String, id: String): String = "alquiler:$estacion:$id"

    /** Chip/filtro activo contra el dato: `null` y “todos” dejan pasar todo;
     *  material (`mat:*`: disciplina exacta, EXCEPTO `mat:montana`, que agrupa
     *  travesía y raquetas), servicios, reserva online, premium y zona. */
    fun pasa(t: EsquiAlquilerVM.Tienda, id: String?): Boolean = when (id) {
        null, "todos" -> true
        // Montaña: alquilan travesía o raquetas.
        "mat:montana" -> ("travesia" in t.alquila) || ("raquetas" in t.alquila)
        "guarda" -> t.guardaesquis == true
        "taller" -> t.taller == true
        "reserva" -> t.reserva?.tipo == "online"
        "premium" -> t.premium == true
        else -> when {
            // Exact discipline match; "mat:montana" never reaches here because it is matched
            // earlier.
            id.startsWith("mat:") -> id.removePrefix("mat:") in t.alquila
            // Any id not recognised above returns false, so an unknown filter id hides every shop.
            id.startsWith("zona:") -> t.zona == id.removePrefix("zona:")
            else -> false
        }
    }

    /** ¿Casa con la búsqueda? Sobre nombre/línea/sitio/otraTienda/nota +
     *  los rótulos de sus chips + sus servicios + sus insignias. */
    fun casa(t: EsquiAlquilerVM.Tienda, q: String): Boolean {
        // A null `otraTienda` becomes an empty string, which keeps the list all strings. The list
        // is mutable so labels can be appended below.
        val campos = mutableListOf(t.nombre, t.linea, t.sitio, t.otraTienda ?: "", t.nota)
        // Uses `chips(t)`, not `t.chips`, so "Premium" is searchable even when only the `premium`
        // flag is set.
        chips(t).mapTo(campos) { it.titulo }
        campos += servicios(t)
        campos += insignias(t)
        return EsquiDirectorioLogica.casaTexto(campos, q)
    }

    /** El listado con un filtro de material, un filtro secundario y la búsqueda. */
    fun vistosUno(
        ts: List<EsquiAlquilerVM.Tienda>,
        material: String?,
        filtro2: String?,
        q: String,
    ): List<EsquiAlquilerVM.Tienda> =
        ts.filter { pasa(it, material) && pasa(it, filtro2) && casa(it, q) }

    /** Contador singular/plural. */
    fun contador(n: Int, t: (String) -> String = { it }): String =
        if (n == 1) t("1 tienda") else EsquiDirectorioLogica.formato(t("%ld tiendas"), n)

    /** Los SEGMENTOS del listado: solo tienen sentido si hay tiendas de la
     *  estación Y tiendas que no lo son; si no, VACÍO. */
    fun segmentos(d: EsquiAlquilerVM): List<EsquiDirectorioFiltro> {
        // Segments need shops of both kinds. If every shop is of the station, none is, or the list
        // is empty, the result is empty.
        if (d.tiendas.none { it.estacion } || d.tiendas.none { !it.estacion }) return emptyList()
        return listOf(
            EsquiDirectorioFiltro("todos", "Todos"),
            EsquiDirectorioFiltro("seg:estacion", "De la estación"),
            EsquiDirectorioFiltro("seg:tiendas", "Tiendas"),
        )
    }

    /** ¿Casa el SEGMENTO? “De la estación” = las de la estación; “Tiendas” = las
     *  que no lo son; cualquier otro deja pasar todo. */
    fun pasaSegmento(t: EsquiAlquilerVM.Tienda, id: String?): Boolean = when (id) {
        "seg:estacion" -> t.estacion
        "seg:tiendas" -> !t.estacion
        else -> true
    }

    // --- Los filtros: la PRIMERA fila guarda los recurrentes (esquí + snow) en orden
    // fijo; el RESTO se agrupa en “Más filtros”. Derivado de `material`. ---

    /** Las píldoras de la PRIMERA fila, en orden fijo (esquí, snow). */
    fun chipsFila(d: EsquiAlquilerVM): List<EsquiDirectorioFiltro> =
        ID_FILA.mapNotNull { id -> d.material.firstOrNull { it.id == id } }

    /** Los filtros de la hoja “Más filtros”: todos los que NO están en la fila.
     *  Omite “Todos” (id "todos") de cada grupo. */
    fun filtrosHoja(d: EsquiAlquilerVM): List<EsquiDirectorioFiltro> {
        // The first-row ids (esquí, snow) are dropped so those pills never show twice.
        val mat = d.material.filter { it.id != "todos" && it.id !in ID_FILA }
        return mat + d.filtros2.filter { it.id != "todos" }
    }

    /** Los filtros de la hoja que están ACTIVOS. */
    fun activos(d: EsquiAlquilerVM, hoja: Set<String>): List<EsquiDirectorioFiltro> =
        filtrosHoja(d).filter { it.id in hoja }

    /** El número del botón “Más filtros”. */
    fun contadorFiltros(d: EsquiAlquilerVM, hoja: Set<String>) = activos(d, hoja).size

    /** El listado visible bajo la CONJUNCIÓN de todo: el SEGMENTO, cada filtro
     *  activo de la fila y de la hoja, y la búsqueda. */
    fun vistos(
        ts: List<EsquiAlquilerVM.Tienda>,
        segmento: String?,
        fila: Set<String>,
        hoja: Set<String>,
        q: String,
    ): List<EsquiAlquilerVM.Tienda> =
        ts.filter {
            // Every active filter must pass. An empty `fila` or `hoja` set filters nothing,
            // because `all` is true on an empty set.
            pasaSegmento(it, segmento)
                && fila.all { id -> pasa(it, id) }
                && hoja.all { id -> pasa(it, id) }
                && casa(it, q)
        }

    /** Aplica un voto y devuelve la tienda ya votada. */
    fun votar(t: EsquiAlquilerVM.Tienda, voto: Int): EsquiAlquilerVM.Tienda {
        // The result is read in the order arriba, abajo, voto.
        val r = EsquiDirectorioLogica.votar(t.arriba, t.abajo, t.voto, voto)
        return t.copy(arriba = r.first, abajo = r.second, voto = r.third)
    }

    /** Una tienda del directorio por su `id`. */
    fun buscar(d: EsquiAlquilerVM?, id: String): EsquiAlquilerVM.Tienda? =
        d?.tiendas?.firstOrNull { it.id == id }

    /** Reemplaza la tienda por su IDENTIDAD, en su MISMA POSICIÓN; si el id no
     *  casa, se devuelve `d` intacto. */
    fun poner(d: EsquiAlquilerVM, t: EsquiAlquilerVM.Tienda): EsquiAlquilerVM {
        // Only the first shop with a matching id is replaced, and it keeps its index.
        val i = d.tiendas.indexOfFirst { it.id == t.id }
        if (i < 0) return d
        // This works on a copy, so the caller's `d.tiendas` is left unchanged.
        val ts = d.tiendas.toMutableList().also { it[i] = t }
        return d.copy(tiendas = ts)
    }

    /** Las FOTOS, el LOGO y el RESUMEN que no trae `nuevo` se conservan de `antes`;
     *  lo que sí trae `nuevo` prevalece. */
    fun conservarGaleria(
        nuevo: EsquiAlquilerVM.Tienda,
        antes: EsquiAlquilerVM.Tienda?,
    ): EsquiAlquilerVM.Tienda = nuevo.copy(
        fotos = nuevo.fotos ?: antes?.fotos,
        logo = nuevo.logo ?: antes?.logo,
        resumen = nuevo.resumen ?: antes?.resumen,
    )

    /** El logo de la tienda ya resuelto con [EsquiDirectorioLogica.ruta]. */
    fun logo(t: EsquiAlquilerVM.Tienda): String? = EsquiDirectorioLogica.ruta(t.logo)

    /** Insignias de la tarjeta: “De la estación” cuando la tienda es de la estación. */
    fun insignias(t: EsquiAlquilerVM.Tienda): List<String> =
        if (t.estacion) listOf("De la estación") else emptyList()

    /** Los chips efectivos: los de la tienda + la estrella Premium PROPIA cuando la
     *  tienda la tiene (`premium == true` y no viene ya entre sus chips — sin doble
     *  píldora). */
    fun chips(t: EsquiAlquilerVM.Tienda): List<EsquiDirectorioChip> =
        if (t.premium == true && t.chips.none { it.id == CHIP_PREMIUM.id })
            /**
             * The star goes after the shop's own chips.
             */
            t.chips + CHIP_PREMIUM
        else
            t.chips

    /** Píldoras de servicios en la tarjeta (Reserva online / Taller / Guardaesquís / Vende). */
    fun servicios(t: EsquiAlquilerVM.Tienda): List<String> {
        // The pills always appear in this fixed order. `casa` also searches these labels.
        val out = mutableListOf<String>()
        if (t.reserva?.tipo == "online") out.add("Reserva online")
        if (t.taller == true) out.add("Taller")
        if (t.guardaesquis == true) out.add("Guardaesquís")
        if (t.vende == true) out.add("Vende")
        return out
    }

    /** El TEXTO de la reserva (etiqueta traducida con `tr` + descuento si lo trae),
     *  o `null` si no hay reserva. */
    fun textoReserva(
        t: EsquiAlquilerVM.Tienda,
        tr: (String) -> String = { it },
    ): String? {
        val m = t.reserva ?: return null
        // Any `tipo` other than "online" gets the form label.
        val etiqueta = tr(
            if (m.tipo == "online") "Reserva online" else "Reserva por formulario en su web",
        )
        // An empty discount counts as missing, so no dangling separator is added. Only the label
        // is translated, never the discount; for example "Reserva online · 10%".
        val desc = m.descuento?.takeIf { it.isNotEmpty() } ?: return etiqueta
        return "$etiqueta · $desc"
    }

    fun urlReserva(t: EsquiAlquilerVM.Tienda): String? = EsquiDirectorioLogica.web(t.reserva?.url)

    /** La galería de la tienda (portada + fotos). */
    fun galeria(t: EsquiAlquilerVM.Tienda): List<EsquiDirectorioFoto> =
        EsquiDirectorioLogica.fotosCarrusel(t.foto, t.fotos)

    /** El resumen de la tarjeta: el resumen si no está vacío; si no, la nota; o `null`. */
    fun resumenTarjeta(t: EsquiAlquilerVM.Tienda): String? =
        t.resumen?.trim()?.takeIf { it.isNotEmpty() }
            ?: t.nota.trim().takeIf { it.isNotEmpty() }

    /** La ubicación de la tarjeta: la zona como título y el resto del sitio sin el
     *  prefijo “zona · ”; sin zona, el sitio entero. */
    fun ubicacion(t: EsquiAlquilerVM.Tienda): EsquiDirectorioUbicacion {
        val sitio = EsquiDirectorioLogica.rayaEntreCifras(t.sitio)
        // A missing or empty zone title falls back to the whole `sitio` as the title, with no
        // subtitle.
        val zona = t.zonaTitulo?.takeIf { it.isNotEmpty() }
            ?: return EsquiDirectorioUbicacion(sitio, null)
        // With zone "Pradollano" and sitio "Pradollano · Plaza", the subtitle is "Plaza". A sitio
        // without that prefix is kept whole. A sitio that is exactly the prefix leaves null.
        val resto = sitio.removePrefix("$zona · ").ifEmpty { null }
        return EsquiDirectorioUbicacion(zona, resto)
    }

    /** La caja del mapa que abarca los puntos de las tiendas. */
    fun caja(ts: List<EsquiAlquilerVM.Tienda>): List<Double> =
        EsquiDirectorioLogica.cajaDirectorio(ts.map { it.punto }).orEmpty()

    /** ¿Se llega a pie? (la tienda está en Pradollano). */
    fun aPie(t: EsquiAlquilerVM.Tienda): Boolean = EsquiDirectorioLogica.enPradollano(t.punto)

    /** Enlace de cómo llegar, o `null` si la tienda no tiene punto. */
    fun comoLlegar(t: EsquiAlquilerVM.Tienda): String? =
        if (t.punto.size == 2) {
            // The point is read as `punto[0]`, `punto[1]`, and `aPie` chooses walking directions.
            EsquiDirectorioLogica.urlGoogle(t.punto[0], t.punto[1], aPie(t))
        } else {
            null
        }

    /** Las marcas del mapa de las tiendas con punto; el rótulo solo se muestra
     *  cuando hay pocas tiendas (12 o menos). */
    fun marcas(
        ts: List<EsquiAlquilerVM.Tienda>,
        t: (String) -> String = { it },
    ): List<EsquiDirectorioMarca> {
        // The limit of 12 counts every shop passed in, including those without a point. Above it
        // the label is an empty string, and the name is still passed separately.
        val conRotulo = ts.size <= 12
        // Shops whose `punto` does not hold exactly two values get no marker.
        return ts.filter { it.punto.size == 2 }.map { tienda ->
            EsquiDirectorioLogica.marca(
                marcaMapa(tienda.id),
                tienda.punto[0],
                tienda.punto[1],
                SF,
                HEX,
                if (conRotulo) tienda.nombre else "",
                tienda.nombre,
                t,
            )
        }
    }
}
