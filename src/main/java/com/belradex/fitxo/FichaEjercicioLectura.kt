/*
 * Turns the JSON description of an exercise-detail screen into a FichaEjercicioDatos, or null when
 * the route or the layout does not fit. leer first checks the route with esRuta. It then locates
 * two required sections: a header section with a "clave" row and an actions section with the
 * favourite action. From these it reads figures, buttons, favourite state and the routine picker.
 * It then makes one pass over the remaining sections for the last-session, notes and record
 * blocks. Every section index consumed is gathered in one set and returned as usadas, alongside
 * the header index as indiceMedia. The small text helpers normalise names, figure lists and button
 * labels.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

internal object FichaEjercicioLectura {
    /**
     * Drops any query string, then requires exactly one non-empty path segment after the prefix
     * that is not "nuevo": "/entrenar/ejercicios/remo?x=1" gives true, while
     * "/entrenar/ejercicios/a/b" and "/entrenar/ejercicios/nuevo" give false.
     */
    fun esRuta(ruta: String): Boolean {
        val limpia = ruta.substringBefore('?')
        if (!limpia.startsWith("/entrenar/ejercicios/")) return false
        val slug = limpia.removePrefix("/entrenar/ejercicios/")
        return slug.isNotEmpty() && !slug.contains('/') && slug != "nuevo"
    }

    /**
     * Returns null when the route is rejected or either required section is absent; the header and
     * actions indices may point at the same section.
     */
    fun leer(ruta: String, d: JsonObject): FichaEjercicioDatos? {
        if (!esRuta(ruta)) return null
        val seccion = d.objs("secciones")
        val iEncabezado = seccion.indexOfFirst { s -> s.objs("filas").any { f -> f.s("tipo") == "clave" } }
        val iAcciones = seccion.indexOfFirst { s ->
            s.objs("filas").any { f -> f.o("accion")?.s("nombre") == "ejercicio.favorito" }
        }
        // indexOfFirst yields -1 when nothing matches, so this check covers both missing sections.
        if (iEncabezado < 0 || iAcciones < 0) return null

        val titulo = d.s("titulo")
        // A missing title becomes "", which partirNombre returns unchanged as ("", null).
        val (nombreBase, sufijo) = partirNombre(titulo ?: "")

        val filasEncabezado = seccion[iEncabezado].objs("filas")
        val visual = filasEncabezado.firstOrNull {
            it.s("tipo") == "imagen" && (it.s("url") != null || it.s("video") != null)
        }
        val cifras = filasEncabezado.filter { it.s("tipo") == "clave" }
        val primeraCifra = cifras.firstOrNull()
        // The dash placeholder counts as no value; "Pecho, Tríceps" becomes "Pecho · Tríceps".
        val principal = primeraCifra?.s("valor")?.trim()?.takeIf { it.isNotEmpty() && it != "—" }?.let { conPuntos(it) }
        // A leading plus is dropped, so "+ Hombro, Bíceps" becomes "Hombro · Bíceps".
        val sub = primeraCifra?.s("detalle")?.trim()?.removePrefix("+")?.trim()?.takeIf { it.isNotEmpty() }?.let { conPuntos(it) }
        // Only the second "clave" row feeds the material figure; a third or later one is ignored.
        val ultimo = cifras.getOrNull(1)?.s("valor")?.takeIf { it.isNotEmpty() }?.let { conPuntos(it) }

        val btnVideo = filasEncabezado.firstOrNull {
            it.s("tipo") == "boton" && it.s("ruta") != null
        }

        var btnRegistrar: JsonObject? = null
        var btnRegistrarTexto: String? = null
        var guardado: String? = null
        var rutinas: RutinasFE? = null
        var favorito = false
        var favAccion: JsonObject? = null
        // When several rows match the same case, the last one overwrites the earlier ones.
        for (f in seccion[iAcciones].objs("filas")) {
            val acc = f.o("accion")
            when {
                f.s("tipo") == "boton" && acc?.s("nombre") == "ejercicio.preparar" -> {
                    btnRegistrar = acc
                    btnRegistrarTexto = limpiarBoton(f.s("texto") ?: "")
                }
                f.s("tipo") == "boton" && acc?.s("nombre") == "ejercicio.favorito" -> {
                    // The favourite state is read only from whether the button text starts with a
                    // star.
                    favorito = (f.s("texto") ?: "").startsWith("★")
                    favAccion = acc
                }
                f.s("tipo") == "texto" && f.s("tono") == "bien" -> {
                    guardado = f.s("texto")?.removePrefix("✓")?.trim()
                }
                // Only forms that carry an action qualify, and only their first "opciones" field
                // is used; a missing option value or text becomes "".
                f.s("tipo") == "formulario" && acc != null -> {
                    val campo = f.objs("campos").firstOrNull { it.s("tipo") == "opciones" }
                    if (campo != null) {
                        val opciones = campo.objs("opciones").map { o ->
                            (o.s("valor") ?: "") to (o.s("texto") ?: "")
                        }
                        if (opciones.isNotEmpty()) {
                            val valor = campo.s("valor") ?: ""
                            rutinas = RutinasFE(
                                accion = acc,
                                campo = campo.s("nombre") ?: "templateId",
                                opciones = opciones,
                                elegida = if (opciones.any { it.first == valor }) valor else opciones[0].first,
                                ok = f.s("ok"),
                            )
                        }
                    }
                }
            }
        }

        // Secciones tomadas por un bloque modelado.
        val ocupadas = mutableSetOf(iEncabezado, iAcciones)
        // Each free section is tried as last session, then notes, then record. A section goes to
        // the first block that accepts it, and each block keeps its first match only.
        var ultimaSesion: UltimaFE? = null
        var notas: NotasFE? = null
        var recordCuerpo: RecordFE? = null
        seccion.forEachIndexed { i, s ->
            if (i in ocupadas) return@forEachIndexed
            // Once a last session is found, leerUltima is no longer called for later sections.
            val ultima = if (ultimaSesion == null) leerUltima(s) else null
            if (ultima != null) {
                ocupadas += i
                ultimaSesion = ultima
            } else {
                val notasLeidas = if (notas == null) leerNotas(s) else null
                if (notasLeidas != null) {
                    ocupadas += i
                    notas = notasLeidas
                } else if (recordCuerpo == null) {
                    leerRecord(s)?.let {
                        ocupadas += i
                        recordCuerpo = it
                    }
                }
            }
        }

        // usadas is the same set that was filled above, including the header and actions indices.
        return FichaEjercicioDatos(
            titulo = nombreBase,
            apellido = sufijo,
            subtitulo = d.s("subtitulo")?.takeIf { it.isNotEmpty() },
            foto = visual?.s("url"),
            video = visual?.s("video"),
            insignia = visual?.s("insignia")?.takeIf { it.isNotEmpty() },
            principal = principal,
            secundarios = sub,
            material = ultimo,
            enlaceTexto = btnVideo?.let { textoVideo(it.s("texto") ?: "", it.s("ruta") ?: "") },
            enlaceRuta = btnVideo?.s("ruta"),
            anadir = btnRegistrar,
            anadirTexto = btnRegistrarTexto,
            yaEnSesion = guardado,
            rutinas = rutinas,
            favorito = favorito,
            favoritoAccion = favAccion,
            ultima = ultimaSesion,
            notas = notas,
            record = recordCuerpo,
            usadas = ocupadas,
            indiceMedia = iEncabezado,
        )
    }

    /** "Press banca con barra" → ("Press banca", "con barra"). */
    fun partirNombre(nombre: String): Pair<String, String?> {
        // " con " is tried before " with ", ignoring case; i > 0 rejects a separator at the very
        // start. "Curl With Bar" gives ("Curl", "With Bar"), and the separator word stays in the
        // suffix.
        for (s in listOf(" con ", " with ")) {
            val i = nombre.indexOf(s, ignoreCase = true)
            if (i > 0) {
                val base = nombre.substring(0, i).trim()
                val rest = nombre.substring(i).trim()
                if (base.isNotEmpty() && rest.isNotEmpty()) return base to rest
            }
        }
        // No usable split leaves the whole name as the title with no suffix.
        return nombre to null
    }

    /** Une las partes no vacías separadas por comas con " · ". */
    fun conPuntos(s: String): String =
        s.split(',').map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" · ")

    /** Los enlaces a YouTube llevan una etiqueta fija; el resto, el texto del botón sin "▶". */
    fun textoVideo(texto: String, ruta: String): String =
        if (ruta.lowercase().let { "youtube.com" in it || "youtu.be" in it }) "Vídeo explicativo en YouTube"
        else texto.trim().removePrefix("▶").trim().replaceFirstChar { it.uppercase() }

    /**
     * The full-width plus is removed before the ASCII one, so "＋ Añadir" becomes "Añadir".
     */
    fun limpiarBoton(t: String): String =
        t.trim().removePrefix("＋").removePrefix("+").trim()

    // ── Bloques de sección ──────────────────────────────────────────────────

    fun leerUltima(s: JsonObject): UltimaFE? {
        // Requires tono "bien", a first row of type "cifras" whose labels serve as column headers,
        // and at least two such labels.
        if (s.s("tono") != "bien") return null
        val filas = s.objs("filas")
        val cabecera = filas.firstOrNull()?.takeIf { it.s("tipo") == "cifras" } ?: return null
        val rotulos = cabecera.objs("cifras").map { (it.s("texto") ?: "").uppercase() }
        if (rotulos.size < 2) return null
        // For labels ["SERIE","KG","REPS","RIR"], iPeso is 1, iReps is 2 and iRir is 3. A missing
        // column yields -1, and column 0 is never taken as the third value.
        val iPeso = rotulos.indexOfFirst { it == "KG" || it == "LB" }
        val iReps = rotulos.indexOf("REPS")
        val iRir = rotulos.indices.firstOrNull { it > 0 && it != iPeso && it != iReps } ?: -1
        // Each later "cifras" row is one series: its first cell holds the number, and the tono
        // "aviso" marks a warm-up.
        val series = filas.drop(1).filter { it.s("tipo") == "cifras" }.mapNotNull { f ->
            val celdas = f.objs("cifras")
            val serie = celdas.firstOrNull() ?: return@mapNotNull null
            SerieFE(
                numero = serie.s("valor") ?: "",
                calentamiento = serie.s("tono") == "aviso",
                reps = celdaUltima(celdas, iReps),
                tiempo = celdaUltima(celdas, iRir),
                peso = celdaUltima(celdas, iPeso),
            )
        }
        // Without series the section is not claimed, so it stays available to the notes and record
        // readers.
        if (series.isEmpty()) return null
        // The first part of the label is skipped: "A · B · C · D" gives fecha "B" and sesion "C ·
        // D".
        val partes = s.s("rotulo")?.split(" · ") ?: emptyList()
        return UltimaFE(
            fecha = partes.getOrNull(1),
            sesion = partes.drop(2).joinToString(" · ").takeIf { it.isNotEmpty() },
            unidad = if (iPeso >= 0) rotulos[iPeso].lowercase() else null,
            series = series,
            nota = filas.firstOrNull { it.s("tipo") == "texto" }
                ?.s("texto"),
        )
    }

    /**
     * Gives the trimmed cell value, or null when the column index is -1 or out of range or the
     * cell is empty or a dash.
     */
    private fun celdaUltima(celdas: List<JsonObject>, i: Int): String? {
        val valor = celdas.getOrNull(i)?.s("valor") ?: return null
        val t = valor.trim()
        return t.takeIf { i >= 0 && it.isNotEmpty() && it != "—" }
    }

    /**
     * Needs exactly one row, a form with id "notas" and an action. The field name defaults to
     * "notas" and the value to "".
     */
    fun leerNotas(s: JsonObject): NotasFE? {
        val filas = s.objs("filas").singleOrNull() ?: return null
        if (filas.s("tipo") != "formulario" || filas.s("id") != "notas") return null
        val acc = filas.o("accion") ?: return null
        val campo = filas.objs("campos").firstOrNull() ?: return null
        return NotasFE(
            accion = acc,
            campo = campo.s("nombre") ?: "notas",
            valor = campo.s("valor") ?: "",
            ok = filas.s("ok"),
        )
    }

    /**
     * Needs a trophy label and exactly one "cifras" row holding exactly three figures. The first
     * label depends on "lastre" or "added" in the first figure's text. The third label is "Tu
     * peso" when the third unit is "×", and otherwise its own capitalised text.
     */
    fun leerRecord(s: JsonObject): RecordFE? {
        if (!(s.s("rotulo") ?: "").startsWith("🏆")) return null
        val cifras = s.objs("filas").singleOrNull()
            ?.takeIf { it.s("tipo") == "cifras" }?.objs("cifras") ?: return null
        if (cifras.size != 3) return null
        val esMultiplicador = cifras[2].s("unidad") == "×"
        val conLastre = (cifras[0].s("texto") ?: "").lowercase().let { "lastre" in it || "added" in it }
        val etiqueta3 = if (esMultiplicador) "Tu peso"
            else (cifras[2].s("texto") ?: "").replaceFirstChar { it.uppercase() }
        // These three labels line up with the three figures guaranteed by the size check above.
        val etiquetas = listOf(if (conLastre) "Lastre máximo" else "Peso máximo", "1RM estimado", etiqueta3)
        return RecordFE(
            cifras = cifras.mapIndexed { i, c ->
                CifraFE(c.s("valor") ?: "", c.s("unidad"), etiquetas[i])
            },
            relativo = esMultiplicador,
        )
    }
}
