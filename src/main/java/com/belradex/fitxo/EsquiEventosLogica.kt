/*
 * Pure functions for a ski station's events screen. They build request paths and JSON bodies,
 * decide whether today's banner shows, group events into month sections, filter by chip and
 * free-text search, derive map bounds and markers, turn dates and times into calendar instants and
 * Google Calendar links, and validate the proposal form. Inputs are EsquiEventosVM snapshots, and
 * changes come back as copies, as in poner. Calendar data flows from horasDe through
 * fechasCalendario and fechasGoogle into urlGoogle, while the chip ids from filtros drive pasa,
 * vistos and vacio.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Eventos de esquí: lógica pura.
 *
 * Todo texto que el usuario lee pasa por el `t` que le llega. Los nombres que
 * llegan del servidor (eventos, categorías, pistas, estaciones) se comparan y
 * muestran tal cual.
 */
object EsquiEventosLogica {
  const val HEX_MARCA = "#8B5CF6"
  const val ZONA = "Europe/Madrid"
  const val RUTA_FAVORITO = "api/movil/esqui/eventos/favorito"
  /**
   * filtros scans this list and then CATEGORIAS_EN in order, so this order is the chip order; a
   * category from the server matches only if it is spelled exactly like one of these.
   */
  val CATEGORIAS = listOf("Programa Navidad", "Competiciones", "Otros")
  // Las categorías se comparan tal cual llegan; el filtro usa `cat:<categoría>`.
  val CATEGORIAS_EN = listOf("Christmas programme", "Competitions", "Other")

  /**
   * Indexed by month number minus one; secciones passes the name through t before capitalising it.
   */
  private val MESES = listOf(
    "enero", "febrero", "marzo", "abril", "mayo", "junio",
    "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre",
  )
  private val MESES_CORTOS =
    listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")

  /**
   * The station name is encoded before being appended as the query value.
   */
  fun ruta(estacion: String): String =
    "api/movil/esqui/eventos?estacion=" + EsquiDirectorioLogica.codificar(estacion)
  fun sitioAviso(id: String): String = "e:$id"
  /**
   * The station is part of the key, so each station has its own closed-banner value.
   */
  fun claveCerrada(estacion: String): String = "esqui.eventos.bandaCerrada.$estacion"

  // ── Banda ─────────────────────────────────────────────────────────────

  fun saleBanda(d: EsquiEventosVM?, cerradaEl: String?): Boolean {
    // The banner shows only when the data is available and carries a banda, and cerradaEl differs
    // from today; if d.hoy is null, the banda's own dia stands in for today.
    if (d == null || !d.disponible) return false
    val idx = d.banda ?: return false
    val hoy = d.hoy ?: idx.dia
    return cerradaEl != hoy
  }

  /**
   * If the banda id is not among today's events, the first of today's events is used; an empty
   * deHoy gives null.
   */
  fun eventoBanda(d: EsquiEventosVM?): EsquiEventosVM.Evento? {
    if (d == null) return null
    val idx = d.banda ?: return null
    return d.deHoy.firstOrNull { it.id == idx.id } ?: d.deHoy.firstOrNull()
  }

  // ── Agrupación y modelo por mes ───────────────────────────────────────

  fun buscar(d: EsquiEventosVM?, id: String): EsquiEventosVM.Evento? {
    // Today's events are searched before the upcoming ones, so if an id appears in both lists, the
    // copy in deHoy is returned.
    if (d == null) return null
    return d.deHoy.firstOrNull { it.id == id } ?: d.proximos.firstOrNull { it.id == id }
  }

  /**
   * Sections keep the order in which each month first appears, and a later event from an already
   * seen month joins that section even if other months came between. Example: fechaInicio
   * "2025-01-15" gives id "2025-01", month 1, t("enero") capitalised, and year "2025" for the
   * title template.
   */
  fun secciones(
    es: List<EsquiEventosVM.Evento>,
    t: (String) -> String = { it },
  ): List<EsquiEventosSeccion> {
    val salida = mutableListOf<EsquiEventosSeccion>()
    for (e in es) {
      val mes = e.fechaInicio.take(7)
      val i = salida.indexOfFirst { it.id == mes }
      if (i >= 0) {
        salida[i] = salida[i].copy(eventos = salida[i].eventos + e)
        continue
      }
      val partes = mes.split("-")
      // A missing or non-numeric month falls back to 1, and out-of-range numbers are clamped, so 0
      // becomes January and 13 becomes December.
      val bruto = (if (partes.size == 2) partes[1].toIntOrNull() ?: 1 else 1).coerceIn(1, 12)
      // Nombre del mes traducido, con la primera letra en mayúscula.
      val mesNombre =
        t(MESES[bruto - 1]).replaceFirstChar { it.uppercase() }
      val anio = partes.firstOrNull() ?: ""
      salida.add(
        EsquiEventosSeccion(mes, EsquiDirectorioLogica.formato(t("%1\$@ de %2\$@"), mesNombre, anio), listOf(e))
      )
    }
    return salida
  }

  /**
   * "2025-03-07" gives ("7", "mar"); any date without three parts or with a month outside 1..12
   * gives ("–", ""). The day itself is not range-checked.
   */
  fun hoja(fecha: String): Pair<String, String> {
    val p = fecha.split("-")
    val m = p.getOrNull(1)?.toIntOrNull()
    val d = p.getOrNull(2)?.toIntOrNull()
    return if (p.size == 3 && m != null && d != null && m in 1..12) {
      Pair(d.toString(), MESES_CORTOS[m - 1])
    } else {
      Pair("–", "")
    }
  }

  /**
   * Any state other than the two named ones is shown as published; a rejection appends ": motivo"
   * when a reason is present.
   */
  fun estadoTuyo(x: EsquiEventosVM.Tuyo, t: (String) -> String = { it }): String = when (x.estado) {
    "pendiente" -> t("Pendiente de revisión")
    "rechazado" -> t("No publicado") + (x.motivo?.let { ": $it" } ?: "")
    else -> t("Publicado")
  }

  // ── Mapa del evento ───────────────────────────────────────────────────

  // Texto sin tildes, con solo letras y cifras separadas por un espacio.
  fun normal(s: String): String =
    EsquiDirectorioLogica.sinTildes(s)
      .split(Regex("[^\\p{L}\\p{N}]+"))
      .filter { it.isNotEmpty() }
      .joinToString(" ")

  /**
   * A track whose normalised name equals the event's and whose box has exactly four numbers wins.
   * Otherwise a two-number point gives a box 0.004 wide on each side, [p0−0.004, p1−0.004,
   * p0+0.004, p1+0.004]. With neither, the result is null.
   */
  fun encuadre(e: EsquiEventosVM.Evento, pistas: List<Pair<String, List<Double>>>): List<Double>? {
    e.pista?.let { p ->
      val n = normal(p)
      pistas.firstOrNull { normal(it.first) == n && it.second.size == 4 }?.let { return it.second }
    }
    e.punto?.takeIf { it.size == 2 }?.let { return listOf(it[0] - 0.004, it[1] - 0.004, it[0] + 0.004, it[1] + 0.004) }
    return null
  }

  fun tieneMapa(e: EsquiEventosVM.Evento): Boolean =
    e.pista != null || (e.punto?.size ?: 0) == 2

  fun marcas(
    e: EsquiEventosVM.Evento,
    t: (String) -> String = { it },
  ): List<EsquiDirectorioMarca> {
    // An event without a two-number point gets no marker, even if encuadre can frame it from its
    // track.
    val p = e.punto?.takeIf { it.size == 2 } ?: return emptyList()
    return listOf(
      EsquiDirectorioLogica.marca(
        "evento-${e.id}", p[0], p[1], "flag.checkered", HEX_MARCA, e.titulo, e.titulo, t,
      )
    )
  }

  /** Pares (nombre, caja) de las pistas; se saltan las que no traen ambos. */
  fun pistas(f: JsonObject): List<Pair<String, List<Double>>> =
    objs(f, "pistas").mapNotNull { o ->
      val nombre = esquiDirTexto(o, "nombre") ?: return@mapNotNull null
      // Objects missing either the name or the number list are dropped, not failed.
      val caja = esquiDirNumeros(o, "caja") ?: return@mapNotNull null
      Pair(nombre, caja)
    }

  /**
   * True when any event carries a favorito value, whether true or false; filtros uses it as a
   * condition for showing Míos.
   */
  fun hayFavoritos(d: EsquiEventosVM?): Boolean =
    d != null && (d.deHoy + d.proximos).any { it.favorito != null }
  fun esFavorito(e: EsquiEventosVM.Evento): Boolean = e.favorito == true

  // ── Filtros del catálogo y favoritos ──────────────────────────────────

  fun filtros(d: EsquiEventosVM?): List<EsquiEventosFiltro> {
    if (d == null) return emptyList()
    val todos = d.deHoy + d.proximos
    val chips = mutableListOf(EsquiEventosFiltro("todos", "Todos"))
    if (todos.any { it.favorito == true }) {
      // Favoritos va justo detrás de Todos, con su emoji.
      chips.add(EsquiEventosFiltro("favoritos", "Favoritos", "\u2b50"))
    }
    for (c in CATEGORIAS + CATEGORIAS_EN) {
      if (todos.any { it.categoria == c }) chips.add(EsquiEventosFiltro("cat:$c", c))
    }
    val hayMio = todos.any { it.mio == true }
    if (hayFavoritos(d) && (hayMio || d.tuyos.isNotEmpty())) chips.add(EsquiEventosFiltro("mios", "Míos"))
    return if (chips.size <= 1) emptyList() else chips
  }

  fun pasa(e: EsquiEventosVM.Evento, filtro: String?, q: String): Boolean {
    when (filtro) {
      null, "todos" -> {}
      "favoritos" -> if (e.favorito != true) return false
      "mios" -> if (e.mio != true) return false
      else -> if (!filtro.startsWith("cat:") || e.categoria != filtro.removePrefix("cat:")) return false
    }
    // Each normalised query token must appear as a substring of the normalised title, place,
    // category and summary, in any order; so "sla 2" matches a title "Slalom 2". A query with only
    // punctuation or spaces has no tokens and matches everything.
    val toks = normal(q).split(" ").filter { it.isNotEmpty() }
    if (toks.isEmpty()) return true
    val bolsa =
      " " + normal(listOf(e.titulo, e.lugar ?: "", e.categoria ?: "", e.resumen ?: "").joinToString(" ")) + " "
    return toks.all { bolsa.contains(it) }
  }

  fun vistos(es: List<EsquiEventosVM.Evento>, filtro: String?, q: String): List<EsquiEventosVM.Evento> =
    es.filter { pasa(it, filtro, q) }

  /** Sustituye en `d` el evento con el mismo id que `e`, en deHoy y en proximos. */
  fun poner(d: EsquiEventosVM, e: EsquiEventosVM.Evento): EsquiEventosVM {
    // Events are matched by id in both lists; an id found in neither list changes nothing, and
    // nothing is added.
    fun m(a: List<EsquiEventosVM.Evento>) = a.map { if (it.id == e.id) e else it }
    return d.copy(deHoy = m(d.deHoy), proximos = m(d.proximos))
  }

  fun conFavorito(e: EsquiEventosVM.Evento, f: Boolean): EsquiEventosVM.Evento = e.copy(favorito = f)
  /**
   * Body carrying the station, the event id and the new favourite state.
   */
  fun cuerpoFavorito(estacion: String, id: String, favorito: Boolean): JsonObject =
    Red.obj("estacion" to estacion, "id" to id, "favorito" to favorito)
  /**
   * A non-blank query takes priority, so a search with no results names the query even while a
   * chip is active.
   */
  fun vacio(filtro: String?, q: String, t: (String) -> String = { it }): String = when {
    normal(q).isNotEmpty() ->
      EsquiDirectorioLogica.formato(t("Ningún evento con «%@»."), q.trim())
    filtro == "favoritos" ->
      t("Aún no tienes eventos en favoritos. Toca la estrella de un evento para guardarlo.")
    filtro == "mios" ->
      t("Los eventos que propongas saldrán aquí cuando se publiquen.")
    filtro == null || filtro == "todos" ->
      t("No hay eventos próximos en el calendario.")
    else -> t("No hay eventos de esa categoría.")
  }

  // ── Calendario ────────────────────────────────────────────────────────

  /** Pares (hora, minuto) de cada «h:mm» o «hh:mm» del texto, en orden;
   *  descarta los que no son una hora válida. */
  fun horasDe(s: String?): List<Pair<Int, Int>> {
    // A colon counts only with one digit before it and two after it. The hour takes up to two
    // digits, so "123:45" reads as (23, 45). "10:00-13:30" gives (10,0) and (13,30), while "25:00"
    // and "9:5" give nothing.
    val orig = s ?: return emptyList()
    val cs = orig.toCharArray()
    val out = mutableListOf<Pair<Int, Int>>()
    fun cifra(i: Int) = i in cs.indices && cs[i] in '0'..'9'
    var k = 0
    while (k < cs.size) {
      if (cs[k] == ':' && k >= 1 && k + 2 < cs.size &&
        cifra(k - 1) && cifra(k + 1) && cifra(k + 2)
      ) {
        var inicioHh = k - 1
        if (k >= 2 && cifra(k - 2)) inicioHh = k - 2
        val h = String(cs, inicioHh, k - inicioHh).toIntOrNull() ?: 99
        val mm = String(cs, k + 1, 2).toIntOrNull() ?: 99
        if (h < 24 && mm < 60) out.add(Pair(h, mm))
        // Skips the colon and both minute digits, so the scan resumes after this time.
        k += 3
      } else k += 1
    }
    return out
  }

  /**
   * An unparsable day or unknown zone gives null instead of throwing.
   */
  private fun fecha(dia: String, h: Int, m: Int, zona: String = ZONA): Long? =
    runCatching {
      java.time.LocalDateTime.of(java.time.LocalDate.parse(dia), java.time.LocalTime.of(h, m))
        .atZone(java.time.ZoneId.of(zona)).toInstant().toEpochMilli()
    }.getOrNull()

  /** Inicio y fin del evento en milisegundos epoch; null si una fecha no se puede leer. */
  fun fechasCalendario(e: EsquiEventosVM.Evento, zona: String = ZONA): EsquiEventosFechas? {
    // Without times the event is all day, from midnight of the start day to midnight of the end
    // day, and the end is never before the start.
    val h = horasDe(e.hora)
    if (h.isEmpty()) {
      val i = fecha(e.fechaInicio, 0, 0, zona) ?: return null
      val f = fecha(e.fechaFin, 0, 0, zona) ?: return null
      return EsquiEventosFechas(true, i, maxOf(i, f))
    }
    // The end uses the second time on fechaFin; failing that, the first time on fechaFin plus two
    // hours. An end that is missing or not after the start becomes start plus two hours. Example:
    // "22:00-01:00" on one day ends 00:00 the next day.
    val inicio = fecha(e.fechaInicio, h[0].first, h[0].second, zona) ?: return null
    val fin = (if (h.size >= 2) {
      fecha(e.fechaFin, h[1].first, h[1].second, zona)
    } else null)
      ?: fecha(e.fechaFin, h[0].first, h[0].second, zona)?.plus(2 * 3_600_000L)
    val finOk = if (fin != null && fin > inicio) fin else inicio + 2 * 3_600_000L
    return EsquiEventosFechas(false, inicio, finOk)
  }

  fun lugarCalendario(e: EsquiEventosVM.Evento, estacion: String = "Sierra Nevada"): String {
    val l = e.lugar?.trim()
    // A blank place leaves only the station name.
    return if (l.isNullOrEmpty()) estacion else "$estacion · $l"
  }

  /**
   * The summary, or else the trimmed description, comes first, then the first valid link,
   * separated by a blank line; with neither, the text is empty.
   */
  fun notasCalendario(e: EsquiEventosVM.Evento): String =
    listOfNotNull(resumen(e) ?: e.descripcion?.trim()?.takeIf { it.isNotEmpty() }, masInformacion(e))
      .joinToString("\n\n")

  private fun formato(ms: Long, patron: String, zona: java.time.ZoneId): String =
    java.time.format.DateTimeFormatter.ofPattern(patron).withZone(zona)
      .format(java.time.Instant.ofEpochMilli(ms))

  /** "yyyyMMdd" con all-day (fin EXCLUSIVO: +1 día) / "...THHmmssZ" con hora. */
  fun fechasGoogle(f: EsquiEventosFechas, zona: String = ZONA): String {
    // All-day dates are written in the zone, and the end is pushed one day later because Google
    // treats it as exclusive, so 1–3 February becomes 20250201/20250204. Timed events are written
    // in UTC with a Z suffix.
    if (f.todoElDia) {
      val z = java.time.ZoneId.of(zona)
      val finEx = java.time.Instant.ofEpochMilli(f.fin).atZone(z).plusDays(1).toInstant().toEpochMilli()
      return formato(f.inicio, "yyyyMMdd", z) + "/" + formato(finEx, "yyyyMMdd", z)
    }
    return formato(f.inicio, "yyyyMMdd'T'HHmmss'Z'", java.time.ZoneOffset.UTC) + "/" +
      formato(f.fin, "yyyyMMdd'T'HHmmss'Z'", java.time.ZoneOffset.UTC)
  }

  private fun esc(s: String): String = EsquiDirectorioLogica.codificar(s)

  /**
   * Null when fechasCalendario cannot read the dates; title, notes and place are encoded, and the
   * dates string is appended as built.
   */
  fun urlGoogle(e: EsquiEventosVM.Evento): String? {
    val f = fechasCalendario(e) ?: return null
    return "https://calendar.google.com/calendar/render?action=TEMPLATE&text=${esc(e.titulo)}" +
      "&dates=${fechasGoogle(f)}" +
      "&details=${esc(notasCalendario(e))}" +
      "&location=${esc(lugarCalendario(e))}"
  }

  // ── Ficha del evento ──────────────────────────────────────────────────

  /** Fin exclusivo de un evento de todo el día: el día siguiente a `f.fin`. */
  fun finTodoElDia(f: EsquiEventosFechas, zona: String = ZONA): Long =
    java.time.Instant.ofEpochMilli(f.fin).atZone(java.time.ZoneId.of(zona))
      .plusDays(1).toInstant().toEpochMilli()

  /** Ruta interna validada: solo "/api/…" y sin "..". */
  fun foto(e: EsquiEventosVM.Evento): String? =
    e.foto?.trim()?.takeIf { it.startsWith("/api/") && !it.contains("..") }

  fun resumen(e: EsquiEventosVM.Evento): String? =
    e.resumen?.trim()?.takeIf { it.isNotEmpty() }

  /** Primer enlace https/http con host de `masInformacion` o `web`; null si no hay enlace válido. */
  fun masInformacion(e: EsquiEventosVM.Evento): String? = listOf(e.masInformacion, e.web)
    .firstNotNullOfOrNull { el ->
      val t = el?.trim() ?: return@firstNotNullOfOrNull null
      // A string that does not parse as a URI is skipped, so web is tried next.
      val u = runCatching { java.net.URI(t) }.getOrNull() ?: return@firstNotNullOfOrNull null
      val scheme = u.scheme?.lowercase()
      if (!(scheme == "https" || scheme == "http") || u.host.isNullOrEmpty()) null else t
    }

  // ── Proponer ──────────────────────────────────────────────────────────

  /** Día "yyyy-MM-dd" y hora "HH:mm" del instante en la zona dada. */
  fun dia(ms: Long, zona: String = ZONA): String =
    formato(ms, "yyyy-MM-dd", java.time.ZoneId.of(zona))
  fun hora(ms: Long, zona: String = ZONA): String =
    formato(ms, "HH:mm", java.time.ZoneId.of(zona))

  /**
   * The first failing check decides the message. Days and times are compared as "yyyy-MM-dd" and
   * "HH:mm" strings, whose text order is the time order. Times are checked only when start and end
   * fall on the same day, and equal times are rejected.
   */
  fun error(
    titulo: String,
    lugar: String,
    inicio: Long,
    fin: Long,
    conHora: Boolean,
    horaInicio: Long,
    horaFin: Long,
  ): String? {
    if (titulo.trim().length < 3) return "Ponle un título."
    if (lugar.trim().length < 2) return "Di dónde es (la pista, la zona o el sitio)."
    if (dia(fin) < dia(inicio)) return "Acaba antes de empezar."
    if (conHora && dia(fin) == dia(inicio) &&
      hora(horaFin) <= hora(horaInicio)
    ) return "Acaba antes de empezar."
    return null
  }

  /**
   * Dates and times are formatted in the default zone, times are sent only with conHora, and
   * coordinates only with a two-number point. Description, web and contact are omitted when blank.
   */
  fun cuerpo(
    estacion: String,
    titulo: String,
    inicio: Long,
    fin: Long,
    conHora: Boolean,
    horaInicio: Long,
    horaFin: Long,
    lugar: String,
    punto: List<Double>?,
    descripcion: String,
    web: String,
    contacto: String,
  ): JsonObject =
    buildJsonObject {
      put("estacion", JsonPrimitive(estacion))
      put("titulo", JsonPrimitive(titulo.trim()))
      put("fechaInicio", JsonPrimitive(dia(inicio)))
      put("fechaFin", JsonPrimitive(dia(fin)))
      put("lugar", JsonPrimitive(lugar.trim()))
      if (conHora) {
        put("horaInicio", JsonPrimitive(hora(horaInicio)))
        put("horaFin", JsonPrimitive(hora(horaFin)))
      }
      if (punto != null && punto.size == 2) {
        put("lat", JsonPrimitive(punto[0]))
        put("lon", JsonPrimitive(punto[1]))
      }
      descripcion.trim().takeIf { it.isNotEmpty() }?.let { put("descripcion", JsonPrimitive(it)) }
      web.trim().takeIf { it.isNotEmpty() }?.let { put("web", JsonPrimitive(it)) }
      contacto.trim().takeIf { it.isNotEmpty() }?.let { put("contacto", JsonPrimitive(it)) }
    }
}
