package com.belradex.fitxo

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Clasificaciones del esquí: lógica pura sin dependencias de Android.
 *
 * El cliente no clasifica nada: recibe del servidor posiciones, progresos y
 * textos ya calculados y solo los prepara para pintarlos.
 */
object EsquiClasificacionLogica {

    /** Ruta del GET del backend. */
    const val RUTA: String = "api/movil/esqui/clasificacion"

    /** Ids de filtro admitidos (allowlist). */
    val CLAVES: List<String> = listOf("que", "estacion", "quien", "temporada")

    data class Fila(
        val id: String,
        val nombre: String,
        val foto: String?,
        val yo: Boolean,
        val posicion: Int?,
        val valor: String,
        val unidad: String,
        val progreso: Double,
    )

    data class Opcion(val id: String, val titulo: String)

    data class Filtro(
        val id: String,
        val titulo: String,
        val elegido: String,
        val activo: Boolean,
        val opciones: List<Opcion>,
    )

    /** Estado vacío neutral: el propio objeto del backend. */
    data class Vacio(val titulo: String, val texto: String)

    /** Invitación con su texto y su enlace. */
    data class Invitar(val texto: String, val enlace: String)

    data class Datos(
        val disponible: Boolean,
        val texto: String?,
        val filtros: List<Filtro>,
        val titulo: String?,
        val tu: Fila?,
        val lideres: List<Fila>,
        val hayOtros: Boolean,
        val vacio: Vacio?,
        val invitar: Invitar?,
    )

    // MARK: - Parseo del JSON del backend -> struct
    // Un campo ausente o erróneo no tumba la decodificación: toma su valor por defecto.
    fun leer(o: JsonObject?): Datos {
        // A null object decodes like an empty one, so disponible is false and all lists are empty.
        val d = o ?: JsonObject(emptyMap())
        return Datos(
            disponible = (d["disponible"] as? JsonPrimitive)?.booleanOrNull ?: false,
            texto = d.s("texto"),
            filtros = d.objs("filtros").mapNotNull(::filtro),
            titulo = d.s("titulo"),
            tu = d.o("tu")?.let { fila(it) },
            lideres = d.objs("lideres").mapNotNull(::fila),
            hayOtros = (d["hayOtros"] as? JsonPrimitive)?.booleanOrNull ?: false,
            vacio = vacio(d.o("vacio")),
            invitar = d.o("invitar")?.let { inv ->
                val t = inv.s("texto")
                // An invitation needs both texto and enlace; otherwise it is null.
                val e = if (t != null) inv.s("enlace") else null
                if (t != null && e != null) Invitar(t, e) else null
            },
        )
    }

    fun fila(o: JsonObject): Fila? {
        // A row without an id is discarded, so it drops from lideres and tu becomes null.
        val id = o.s("id") ?: return null
        // A missing progress counts as 0. NaN or infinite also become 0, and other values are
        // clamped: 1.7 gives 1.0, -0.2 gives 0.0.
        val progreso = o.d("progreso") ?: 0.0
        return Fila(
            id = id,
            nombre = o.s("nombre") ?: "",
            foto = o.s("foto"),
            yo = (o["yo"] as? JsonPrimitive)?.booleanOrNull ?: false,
            posicion = (o["posicion"] as? JsonPrimitive)?.intOrNull,
            valor = o.s("valor") ?: "–",
            unidad = o.s("unidad") ?: "",
            progreso = if (progreso.isFinite()) progreso.coerceIn(0.0, 1.0) else 0.0,
        )
    }

    fun filtro(o: JsonObject): Filtro? {
        val id = o.s("id") ?: return null
        val opciones = o.objs("opciones").mapNotNull { op ->
            val oid = op.s("id")
            val t = if (oid != null) op.s("titulo") else null
            if (oid != null && t != null) Opcion(oid, t) else null
        }
        // Without elegido the first option is used. textoElegido later falls back the same way if
        // elegido matches no option.
        val elegido = o.s("elegido") ?: opciones.firstOrNull()?.id ?: ""
        // A filter is only selectable with at least two options. Even when the server sends activo
        // true, one or zero options turn it off.
        val activo = ((o["activo"] as? JsonPrimitive)?.booleanOrNull ?: true) && opciones.size > 1
        return Filtro(
            id = id,
            titulo = o.s("titulo") ?: id,
            elegido = elegido,
            activo = activo,
            opciones = opciones,
        )
    }

    fun vacio(o: JsonObject?): Vacio? {
        val d = o ?: return null
        return Vacio(d.s("titulo") ?: return null, d.s("texto") ?: return null)
    }

    // MARK: - Contratos puros

    /** Ruta del GET con los filtros elegidos. Solo se incluye la clave si está
     *  entre las claves admitidas y su valor es un id limpio. */
    fun ruta(
        elegidos: Map<String, String>,
        base: String = RUTA,
        claves: List<String> = CLAVES,
    ): String {
        // Query order follows claves, not the map. For example {quien=x, que=km} gives
        // "…/clasificacion?que=km&quien=x". Values are not percent-encoded, so limpio limits them
        // to characters that need no encoding.
        val partes = claves.mapNotNull { c ->
            val v = elegidos[c]
            if (v != null && limpio(v)) "$c=$v" else null
        }
        // With no accepted key the base is returned without a trailing "?".
        return if (partes.isNotEmpty()) "$base?${partes.joinToString("&")}" else base
    }

    /** Un id limpio: no vacío, de 40 caracteres como mucho y solo con
     *  minúsculas ASCII, dígitos y guion. */
    fun limpio(v: String): Boolean =
        v.isNotEmpty() && v.length <= 40 && v.all { it.code in 97..122 || it.code in 48..57 || it == '-' }

    /** Texto mostrado para el filtro: el título de su opción elegida. */
    fun textoElegido(f: Filtro): String =
        (f.opciones.firstOrNull { it.id == f.elegido } ?: f.opciones.firstOrNull())?.titulo ?: "–"

    /** Cambia un filtro conservando el resto de los elegidos. */
    fun elegir(
        filtros: List<Filtro>,
        id: String,
        opcion: String,
        claves: List<String> = CLAVES,
    ): MutableMap<String, String> {
        val m = mutableMapOf<String, String>()
        // Only allowlisted filters are carried over, but the changed id is written even if it is
        // not allowlisted. ruta drops such keys later.
        for (f in filtros) if (f.id in claves) m[f.id] = f.elegido
        m[id] = opcion
        return m
    }

    /** Puesto de la tarjeta: la posición del servidor, o un guion si no hay. */
    fun puesto(f: Fila): String = f.posicion?.toString() ?: "–"

    /** El trofeo se decide solo con posicion == 1. */
    fun trofeo(f: Fila): Boolean = f.posicion == 1

    /** ¿Toca el estado vacío neutral? (sin otros y con vacío del servidor). */
    fun conVacio(d: Datos): Boolean = !d.hayOtros && d.vacio != null

    /** Etiqueta de texto de una fila: puesto, nombre y dato. */
    fun etiqueta(f: Fila, en: Boolean): String {
        val tr: (String) -> String = { es -> EsquiGrabacionTextos.t(en, es) }
        // The translated pattern is formatted with Locale.ROOT so the number keeps ASCII digits.
        val pre = f.posicion?.let { String.format(Locale.ROOT, tr("%d.º, "), it) } ?: ""
        // Without a position the value and unit are hidden even if sent. Position 3, "12,4" and
        // "km" give "3.º, <nombre>, 12,4 km".
        val dato = f.posicion?.let { "${f.valor}${if (f.unidad.isNotEmpty()) " " + f.unidad else ""}" } ?: tr("sin datos")
        return "${pre}${f.nombre}, $dato"
    }

    fun etiquetaFiltro(f: Filtro, en: Boolean): String =
        "${f.titulo}: ${textoElegido(f)}" +
            if (f.activo) "" else EsquiGrabacionTextos.t(en, ". No se puede cambiar")

    /** Inicial del avatar de respaldo: primer carácter del nombre recortado, en mayúscula. */
    fun inicial(nombre: String): String = nombre.trim().take(1).uppercase()
}
