package com.belradex.fitxo

import com.belradex.fitxo.EsquiEscuelasVM.Escuela

/** Lógica pura de Escuelas. La geografía (cajaDirectorio, >12→sin etiquetas,
 *  enPradollano/comoLlegar), el formato y el voto se reutilizan de [EsquiDirectorioLogica]. */
internal object EsquiEscuelasLogica {

    const val HEX = "#7C3AED"
    const val SF = "graduationcap.fill"
    const val TITULO_INFORMACION = "Información de las escuelas"

    /**
     * The station is encoded so that it can go inside the query string.
     */
    fun ruta(estacion: String) = "api/movil/esqui/escuelas?estacion=" + EsquiDirectorioLogica.codificar(estacion)

    fun sitioAviso(id: String) = "e:$id"
    fun marcaMapa(id: String) = "escuela-$id"
    fun sitioFotos(estacion: String, id: String) = "escuela:$estacion:$id"

    // MARK: - Filtro

    /** Indica si la escuela cumple el filtro [id]; null o "todos" no filtran. */
    fun pasa(e: Escuela, id: String?): Boolean = when (id) {
        // Because null passes everything, any filter argument left null imposes no condition.
        null, "todos" -> true
        "oficina" -> e.oficina != null
        "caseta" -> e.caseta != null
        "disc:esqui" -> "esqui" in e.disciplinas
        "disc:snow" -> "snow" in e.disciplinas
        "disc:ambas" -> "esqui" in e.disciplinas && "snow" in e.disciplinas
        else -> when {
            id.startsWith("esp:") -> id.removePrefix("esp:") in e.especialidades
            // A school without clase counts as "escuela", so "clase:escuela" also matches it.
            id.startsWith("clase:") -> (e.clase ?: "escuela") == id.removePrefix("clase:")
            else -> false
        }
    }

    /** Búsqueda de texto sobre los campos visibles de la escuela, sus chips e idiomas. */
    fun casa(e: Escuela, q: String): Boolean {
        val textos = mutableListOf(
            e.nombre, e.razonSocial ?: "", e.linea, e.oficina ?: "", e.caseta ?: "",
            e.nota, e.sede ?: "", e.entrena ?: "", e.insignia ?: "",
        )
        for (chip in e.chips) textos.add(chip.titulo)
        textos.addAll(e.idiomas)
        return EsquiDirectorioLogica.casaTexto(textos, q)
    }

    /** Escuelas que cumplen la clase, la búsqueda y todos los filtros de la fila y de la hoja. */
    fun vistos(es: List<Escuela>, clase: String?, fila: Set<String>, hoja: Set<String>, q: String): List<Escuela> =
        es.filter { e -> pasa(e, clase) && casa(e, q) && fila.all { pasa(e, it) } && hoja.all { pasa(e, it) } }

    fun vistosUno(es: List<Escuela>, clase: String? = null, disciplina: String?, filtro2: String?, q: String): List<Escuela> =
        es.filter { pasa(it, clase) && pasa(it, disciplina) && pasa(it, filtro2) && casa(it, q) }

    /** Solo las escuelas con punto salen en el mapa. */
    fun conMapa(es: List<Escuela>): List<Escuela> = es.filter { it.conPunto }

    /** Texto del contador por plural ("1 escuela" vs "%ld escuelas"): el caller con i18n
     *  pasa `{ stringResource(it) }`; sin él devuelve el literal español. */
    fun contador(n: Int, t: (String) -> String = { it }): String =
        if (n == 1) t("1 escuela") else EsquiDirectorioLogica.formato(t("%ld escuelas"), n)

    // MARK: - Barra de filtros

    val ID_FILA = listOf("disc:esqui", "disc:snow")

    /** Chips de Esquí y de Snowboard, en ese orden, si vienen en las disciplinas. */
    fun chipsFila(d: EsquiEscuelasVM): List<EsquiDirectorioFiltro> =
        ID_FILA.mapNotNull { id -> d.disciplinas.firstOrNull { it.id == id } }

    fun filtrosHoja(d: EsquiEscuelasVM): List<EsquiDirectorioFiltro> =
        d.filtros2.filter { it.id != "todos" }

    fun activos(d: EsquiEscuelasVM, hoja: Set<String>): List<EsquiDirectorioFiltro> =
        filtrosHoja(d).filter { it.id in hoja }
    /**
     * Only active ids that exist among the sheet filters are counted.
     */
    fun contadorFiltros(d: EsquiEscuelasVM, hoja: Set<String>) = activos(d, hoja).size

    /** "clase:campamento" se muestra como "Campus". */
    fun tituloClase(f: EsquiDirectorioFiltro): String =
        if (f.id == "clase:campamento") "Campus" else f.titulo

    /** Aplica el voto y guarda los nuevos recuentos (arriba, abajo, voto propio). */
    fun votar(e: Escuela, voto: Int): Escuela {
        val s = EsquiDirectorioLogica.votar(e.arriba, e.abajo, e.voto, voto)
        // The triple holds, in order, upvotes, downvotes and the user's own vote.
        return e.copy(arriba = s.first, abajo = s.second, voto = s.third)
    }

    fun buscar(d: EsquiEscuelasVM?, id: String): Escuela? = d?.escuelas?.firstOrNull { it.id == id }

    /** Sustituye la escuela con el mismo id; si no está, devuelve [d] sin cambios. */
    fun poner(d: EsquiEscuelasVM, e: Escuela): EsquiEscuelasVM {
        // Only the first school with a matching id is replaced.
        val i = d.escuelas.indexOfFirst { it.id == e.id }
        if (i < 0) return d
        return d.copy(escuelas = d.escuelas.toMutableList().also { it[i] = e })
    }

    /** Conserva de [antes] la galería, el logo, el federado y el resumen que [nuevo] traiga
     *  como null; campo a campo, si [nuevo] trae el dato, manda el suyo. */
    fun conservarGaleria(nuevo: Escuela, antes: Escuela?): Escuela {
        // A null in nuevo keeps the value from antes, but an empty list in nuevo replaces it. With
        // antes null the fields stay as nuevo sent them.
        val galeria = nuevo.fotos ?: antes?.fotos
        val logo = nuevo.logo ?: antes?.logo
        val federado = nuevo.federado ?: antes?.federado
        val resumen = nuevo.resumen ?: antes?.resumen
        return nuevo.copy(fotos = galeria, logo = logo, federado = federado, resumen = resumen)
    }

    fun galeria(e: Escuela): List<EsquiDirectorioFoto> =
        EsquiDirectorioLogica.fotosCarrusel(e.foto, e.fotos)

    fun logo(e: Escuela): String? = EsquiDirectorioLogica.ruta(e.logo)

    /** Solo las escuelas con clase admiten fotos. */
    fun admiteFotos(e: Escuela): Boolean = e.clase != null

    /** Caseta, con la escuela con la que se comparte si la hay. */
    fun textoCaseta(e: Escuela, t: (String) -> String = { it }): String? {
        val letra = e.caseta ?: return null
        // An empty casetaCompartida counts as none, and the plain letter is returned.
        val comparte = e.casetaCompartida?.takeIf { it.isNotEmpty() }
        return comparte?.let { EsquiDirectorioLogica.formato(t("%@ · compartida con %@"), letra, it) } ?: letra
    }

    /** Tipo de club, con la federación si la hay. */
    fun tipoClubFicha(e: Escuela, t: (String) -> String = { it }): String? {
        val tipo = e.tipoClub?.takeIf { it.isNotEmpty() } ?: return null
        // A federado that is blank after trimming leaves only the club type.
        val fed = e.federado?.trim()?.takeIf { it.isNotEmpty() }
        return fed?.let { EsquiDirectorioLogica.formato(t("%@ · federado en la %@"), tipo, it) } ?: tipo
    }

    /** Lista de idiomas: "B, C y D"; null si no hay ninguno. */
    fun idiomas(e: Escuela, t: (String) -> String = { it }): String? {
        // ["inglés", "francés", "alemán"] gives "inglés, francés y alemán".
        val últimos = e.idiomas.lastOrNull() ?: return null
        if (e.idiomas.size == 1) return últimos
        return EsquiDirectorioLogica.formato(
            t("%@ y %@"), e.idiomas.dropLast(1).joinToString(", "), últimos,
        )
    }

    /** Disciplinas escritas; null si no hay ninguna. */
    fun disciplinasFicha(e: Escuela): String? {
        val esqui = "esqui" in e.disciplinas
        val snow = "snow" in e.disciplinas
        return when {
            esqui && snow -> "Esquí y snowboard"
            esqui -> "Esquí"
            snow -> "Snowboard"
            else -> null
        }
    }

    /**
     * "Campamento" and "Camp" are shown as "Campus", the same wording tituloClase uses.
     */
    fun etiqueta(e: Escuela): String? = e.insignia?.takeIf { it.isNotEmpty() }?.let {
        if (it == "Campamento" || it == "Camp") "Campus" else it
    }

    /**
     * resumen wins over nota; if both are blank after trimming there is no summary.
     */
    fun resumenTarjeta(e: Escuela): String? =
        e.resumen?.trim()?.takeIf { it.isNotEmpty() }
            ?: e.nota.trim().takeIf { it.isNotEmpty() }

    /** Ubicación por prioridad: letra de caseta, caseta, oficina, lugar de entrenamiento
     *  y sede en la estación. Caller con i18n pasa `{ stringResource(it) }`. */
    fun ubicacion(e: Escuela, t: (String) -> String = { it }): EsquiDirectorioUbicacion? {
        // The office is worked out first so that both caseta branches can show it as the second
        // line.
        val op = e.oficina?.let { EsquiDirectorioLogica.rayaEntreCifras(it) }
        e.casetaLetra?.takeIf { it.isNotEmpty() }?.let {
            return EsquiDirectorioUbicacion(EsquiDirectorioLogica.formato(t("Caseta %@ · Borreguiles"), it), op)
        }
        e.caseta?.takeIf { it.isNotEmpty() }?.let {
            return EsquiDirectorioUbicacion(it.replace(" (Borreguiles)", " · Borreguiles"), op)
        }
        if (op != null) return EsquiDirectorioUbicacion(t("Oficina en Pradollano"), op)
        e.entrena?.takeIf { it.isNotEmpty() }?.let {
            // The sede is shown only if its text names the station, and an entrena without such a
            // sede has no second line.
            val sede = e.sede?.takeIf(::enLaEstacion)
                ?.let { s -> EsquiDirectorioLogica.formato(t("Sede: %@"), s) }
            return EsquiDirectorioUbicacion(it, sede)
        }
        e.sede?.takeIf { it.isNotEmpty() && enLaEstacion(it) }?.let {
            return EsquiDirectorioUbicacion(EsquiDirectorioLogica.formato(t("Sede: %@"), it), null)
        }
        return null
    }

    fun enLaEstacion(texto: String): Boolean {
        // The keywords are lowercase and unaccented, so the text is compared after sinTildes;
        // "monachil (sierra" matches by substring.
        val t = EsquiDirectorioLogica.sinTildes(texto)
        return listOf("pradollano", "sierra nevada", "borreguiles",
            "plaza de andalucia", "monachil (sierra").any { t.contains(it) }
    }

    fun chipsTarjeta(e: Escuela): List<EsquiDirectorioChip> = e.chips.filter { it.id != "caseta" }

    // MARK: - Geografía

    fun caja(es: List<Escuela>) = EsquiDirectorioLogica.cajaDirectorio(es.filter { it.conPunto }.map { it.punto })

    /** Una marca por letra de caseta con punto exacto, agrupando las escuelas que la comparten. */
    fun marcasCasetas(es: List<Escuela>, conNombre: Boolean, t: (String) -> String = { it }): List<EsquiEscuelasCaseta> {
        val orden = mutableListOf<String>()
        val porLetra = mutableMapOf<String, MutableList<Escuela>>()
        for (e in es) {
            val letra = e.casetaLetra?.takeIf { it.isNotEmpty() } ?: continue
            // The caseta marker needs casetaExacta set, exactly two coordinates and a point
            // different from the school's own, so it never stacks on the school marker.
            e.puntoCaseta?.takeIf { e.casetaExacta == true && it.size == 2 && it != e.punto } ?: continue
            // getOrPut runs its lambda only the first time a letter appears, so orden keeps
            // first-appearance order and later schools with the same letter join that group.
            porLetra.getOrPut(letra) { orden.add(letra); mutableListOf() }.add(e)
        }
        return orden.mapNotNull { letra ->
            val grupo = porLetra[letra] ?: return@mapNotNull null
            // The whole group is placed at the first school's puntoCaseta; the others' points are
            // ignored.
            val p = grupo.first().puntoCaseta ?: return@mapNotNull null
            val nombres = grupo.map { it.nombre }
            // Names ["A", "B", "C"] give "A, B y C"; a single name is used as is.
            val etiqueta = nombres.dropLast(1).joinToString(", ").let { inicial ->
                if (nombres.size <= 1) nombres.last() else EsquiDirectorioLogica.formato(t("%@ y %@"), inicial, nombres.last())
            }
            val termino = if (conNombre) EsquiDirectorioLogica.formato(t("Caseta %@ · %@"), letra, etiqueta) else letra
            // The id reuses the first school's marker id plus "~caseta", the same suffix the
            // single-school case uses, so it cannot clash with a school marker id.
            EsquiEscuelasCaseta("${marcaMapa(grupo.first().id)}~caseta", p[0], p[1], termino, etiqueta)
        }
    }

    fun marcas(es: List<Escuela>, t: (String) -> String = { it }): List<EsquiDirectorioMarca> {
        // With more than 12 schools on the map the visible label is empty, but the name is still
        // passed to each marker.
        val p = conMapa(es); val nombres = p.size <= 12
        val out = p.map { e -> EsquiDirectorioLogica.marca(marcaMapa(e.id), e.punto[0], e.punto[1], SF, HEX, if (nombres) e.nombre else "", e.nombre, t) }.toMutableList()
        // Con una sola mostrada se añade su caseta; con varias, una marca por caseta compartida.
        val sola = p.singleOrNull()
        if (sola != null) {
            val c = sola.puntoCaseta
            if (c != null && c.size == 2 && c != sola.punto)
                out.add(EsquiDirectorioLogica.marca("${marcaMapa(sola.id)}~caseta", c[0], c[1], "house.fill", HEX, sola.caseta ?: t("Caseta"), sola.nombre, t))
        } else if (p.size > 1) {
            // conMapa has already dropped schools without a point, so shared casetas are grouped
            // only among schools shown on the map.
            marcasCasetas(p, nombres, t).forEach {
                out.add(EsquiDirectorioLogica.marca(it.id, it.lat, it.lon, "house.fill", HEX, it.texto, it.nombre, t))
            }
        }
        return out
    }

    fun aPie(e: Escuela): Boolean = EsquiDirectorioLogica.enPradollano(e.punto)

    /** URL de ruta hasta la escuela; null si no hay punto. */
    fun comoLlegar(e: Escuela): String? =
        if (e.conPunto) EsquiDirectorioLogica.urlGoogle(e.punto[0], e.punto[1], aPie(e)) else null
}
