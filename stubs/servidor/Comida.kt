// Servidor de prueba: la comida (el día con sus comidas y suplementos, añadir alimentos, la IA de texto
// y fotos, recetas, mis suplementos y las fotos), con las claves que leen PestanaComida, ComidaPortada,
// ComidaAnadir, ComidaEditarAlimento, ComidaReceta y ComidaSuplementos. Catálogo en semilla.json ("comida").
package com.belradex.fitxo.servidor

import java.text.Normalizer
import java.time.LocalDate
import java.time.LocalTime
import java.util.Base64
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private class Item(val id: String, var fecha: String, var slot: String, val foodId: String, var gramos: Double)
private class Receta(val id: String, var nombre: String, var nombreAuto: Boolean, var slot: String?, var lineas: List<Pair<String, Double>>) {
    var foto: String? = null
    var usos = 0
}
private class Sup(val id: String, var c: JsonObject) {
    var archivado = false
    var foto: String? = null
}

/** Lo que la comida guarda de cada usuario. */
private class Despensa {
    var n = 0
    val items = mutableListOf<Item>()
    val nombres = mutableMapOf<String, String>()     // nombre de una comida, por mealId
    val comidasFav = mutableSetOf<String>()
    val favoritos = mutableMapOf<String, Double?>()   // foodId → gramos de siempre
    val propios = linkedMapOf<String, JsonObject>()  // alimentos dados de alta por el usuario
    val recetas = mutableListOf<Receta>()
    val sups = mutableListOf<Sup>()
    val tomas = mutableMapOf<String, Int>()           // "fecha|supId" → tomas
    fun id(p: String) = p + (++n)
}

private fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.content?.toDoubleOrNull()
private fun JsonObject.si(k: String) = (this[k] as? JsonPrimitive)?.content == "true"
private fun JsonObject.lista(k: String) = (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
private fun JsonObject.mas(vararg p: Pair<String, Any?>) = JsonObject(this + obj(*p))
private fun llano(t: String) = Normalizer.normalize(t.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
private fun arr(l: List<JsonElement>) = JsonArray(l)
private fun mealId(fecha: String, slot: String) = "m-$fecha-$slot"
/** Una imagen de 1×1 para las fotos que se piden de vuelta. */
private val PIXEL = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")
private val NUMEROS = mapOf("un" to 1.0, "una" to 1.0, "uno" to 1.0, "dos" to 2.0, "tres" to 3.0, "cuatro" to 4.0,
    "cinco" to 5.0, "medio" to 0.5, "media" to 0.5, "a" to 1.0, "an" to 1.0, "one" to 1.0, "two" to 2.0, "three" to 3.0)

internal fun Servidor.comida() {
    val c = semilla["comida"] as JsonObject
    val tramos = c.lista("tramos")
    val meta = c["objetivos"] as JsonObject
    val momentos = c.lista("momentos")
    val catalogo = c.lista("alimentos").associateBy { it.s("id")!! }
    val fotos = mutableSetOf<String>()
    var nFoto = 0

    fun yo(p: Peticion) = p.yo.datos.getOrPut("comida") { Despensa() } as Despensa
    fun en(p: Peticion, es: String, ing: String) = if (p.en) ing else es
    /** Nombre de un tramo o momento en el idioma de la app. */
    fun nombre(p: Peticion, t: JsonObject?) = t?.let { if (p.en) it.s("en") ?: it.s("nombre") else it.s("nombre") }
    fun hoy() = LocalDate.now().toString()
    fun slotAhora() = tramos.last { it.num("desde")!! <= LocalTime.now().hour }.s("clave")!!
    fun alimento(e: Despensa, id: String?) = id?.let { e.propios[it] ?: catalogo[it] }
    fun unidad(a: JsonObject?) = if (a?.si("liquido") == true) "ml" else "g"
    fun porDefecto(a: JsonObject) = a.lista("porciones").firstOrNull()?.num("gramos") ?: if (a.si("liquido")) 200.0 else 100.0
    fun cuanto(e: Despensa, foodId: String, g: Double, k: String) = (alimento(e, foodId)?.num(k) ?: 0.0) * g / 100
    fun pct(x: Double, o: Double) = if (o <= 0) 0 else (x * 100 / o).roundToInt()
    fun fecha(t: String?) = t?.takeIf { it.isNotEmpty() }?.let { runCatching { LocalDate.parse(it).toString() }.getOrNull() } ?: hoy()
    fun nombreDe(nombres: List<String>) = when (nombres.size) {
        0 -> ""
        1 -> nombres[0]
        else -> nombres[0] + " con " + nombres.drop(1).take(2).joinToString(" y ") { it.lowercase() }
    }

    /** Un alimento como lo lee la app (alim). */
    fun alim(e: Despensa, a: JsonObject, g: Double? = null) = obj(
        "id" to a.s("id"), "nombre" to a.s("nombre"), "marca" to a.s("marca"), "fotoKey" to a.s("fotoKey"),
        "gramos" to (g ?: e.favoritos[a.s("id")] ?: 100.0).roundToInt(), "unidad" to unidad(a),
        "kcal100" to a.num("kcal"), "proteina100" to a.num("proteina"), "porciones" to a["porciones"],
        "favorito" to (a.s("id") in e.favoritos), "liquido" to a.si("liquido"),
    )

    fun itemJson(e: Despensa, i: Item) = alimento(e, i.foodId).let { a ->
        obj(
            "id" to i.id, "foodId" to i.foodId, "nombre" to a?.s("nombre"), "gramos" to i.gramos.roundToInt(), "unidad" to unidad(a),
            "kcal" to cuanto(e, i.foodId, i.gramos, "kcal").roundToInt(), "proteina" to cuanto(e, i.foodId, i.gramos, "proteina").roundToInt(),
            "favorito" to (i.foodId in e.favoritos),
        )
    }

    fun supDia(p: Peticion, e: Despensa, s: Sup, fecha: String): JsonObject {
        val f = LocalDate.parse(fecha)
        val dias = (0L..6L).count { (e.tomas["${f.minusDays(it)}|${s.id}"] ?: 0) > 0 }
        return obj(
            "id" to s.id, "nombre" to s.c.s("nombre"), "dosis" to s.c.s("dosis")?.takeIf { it.isNotEmpty() }, "fotoKey" to s.foto,
            "momento" to (nombre(p, momentos.firstOrNull { it.s("clave") == s.c.s("momento") }) ?: s.c.s("momento")),
            "adherencia" to pct(dias.toDouble(), 7.0), "tomas" to (e.tomas["$fecha|${s.id}"] ?: 0), "repetible" to s.c.si("repetible"),
        )
    }

    /** El día entero, como lo pinta la pestaña Comida; [mas] añade aviso/avisoRuta. */
    fun dia(p: Peticion, fecha: String, vararg mas: Pair<String, Any?>): Respuesta {
        val e = yo(p)
        val f = LocalDate.parse(fecha)
        val h = LocalDate.now()
        val del = e.items.filter { it.fecha == fecha }
        fun suma(k: String, l: List<Item> = del) = l.sumOf { cuanto(e, it.foodId, it.gramos, k) }
        val kcal = suma("kcal"); val prot = suma("proteina"); val hc = suma("hidratos"); val gr = suma("grasa"); val fib = suma("fibra")
        val liq = del.filter { alimento(e, it.foodId)?.si("liquido") == true }.sumOf { it.gramos }
        val oK = meta.num("kcal")!!; val oP = meta.num("proteina")!!; val oL = meta.num("liquidos")!!
        val pk = pct(kcal, oK)
        val tono = when { kcal == 0.0 -> "neutro"; pk < 70 -> "flojo"; pk <= 105 -> "bien"; pk <= 120 -> "flojo"; else -> "mal" }
        val falta = (oK - kcal).roundToInt()
        val frase = when {
            kcal == 0.0 -> en(p, "Aún no has apuntado nada.", "Nothing logged yet.")
            falta >= 0 -> en(p, "Te quedan $falta kcal.", "$falta kcal left.")
            else -> en(p, "Te has pasado ${-falta} kcal.", "${-falta} kcal over.")
        }
        val kMacros = prot * 4 + hc * 4 + gr * 9
        fun parte(nombre: String, color: String, g: Double, clave: String, kPorG: Int) = obj(
            "nombre" to nombre, "color" to color, "g" to g.roundToInt(), "objG" to meta.num(clave)!!.roundToInt(),
            "pctObj" to pct(g, meta.num(clave)!!), "pctKcal" to pct(g * kPorG, kMacros),
        )
        val partes = listOf(
            parte(en(p, "Hidratos", "Carbs"), "f59e0b", hc, "hidratos", 4),
            parte(en(p, "Proteína", "Protein"), "ef4444", prot, "proteina", 4),
            parte(en(p, "Grasa", "Fat"), "3b82f6", gr, "grasa", 9),
        )
        val comidas = tramos.mapNotNull { t ->
            val k = t.s("clave")!!
            val l = del.filter { it.slot == k }
            val id = mealId(fecha, k)
            if (l.isEmpty()) null else obj(
                "id" to id, "tramo" to k, "tramoNombre" to nombre(p, t), "icono" to t.s("icono"), "nombre" to e.nombres[id],
                "kcal" to suma("kcal", l).roundToInt(), "proteina" to suma("proteina", l).roundToInt(),
                "favorito" to (id in e.comidasFav), "items" to arr(l.map { itemJson(e, it) }),
            )
        }
        val activos = e.sups.filter { !it.archivado }
        val (tomados, pendientes) = activos.partition { (e.tomas["$fecha|${it.id}"] ?: 0) > 0 }
        val titulo = when (f) { h -> en(p, "Hoy", "Today"); h.minusDays(1) -> en(p, "Ayer", "Yesterday"); else -> fecha }
        return ok(obj(
            "fecha" to fecha, "titulo" to titulo, "esHoy" to (f == h), "puedeAvanzar" to f.isBefore(h),
            "kcal" to kcal.roundToInt(), "objKcal" to oK, "pctKcal" to pk, "tonoKcal" to tono, "fraseKcal" to frase,
            "proteina" to obj("valor" to "${prot.roundToInt()} g", "objetivo" to "${oP.roundToInt()} g", "pct" to pct(prot, oP), "tono" to "prot"),
            "liquidos" to obj("valor" to "${liq.roundToInt()} ml", "objetivo" to "${oL.roundToInt()} ml", "pct" to pct(liq, oL), "tono" to "agua"),
            "macros" to obj(
                "partes" to arr(partes),
                "fibra" to obj("g" to fib.roundToInt(), "objG" to meta.num("fibra")!!.roundToInt(), "pct" to pct(fib, meta.num("fibra")!!)),
                "reparto" to if (kMacros > 0) partes.joinToString(" · ") { "${it.s("nombre")} ${it.texto("pctKcal")} %" } else null,
            ),
            "comidas" to arr(comidas),
            "tramos" to arr(tramos.map { obj("clave" to it.s("clave"), "nombre" to nombre(p, it)) }),
            "recetas" to arr(e.recetas.map { obj("id" to it.id, "nombre" to it.nombre) }),
            "suplementos" to obj(
                "total" to activos.size, "etiquetaDia" to titulo.lowercase(),
                "pendientes" to arr(pendientes.map { supDia(p, e, it, fecha) }), "tomados" to arr(tomados.map { supDia(p, e, it, fecha) }),
            ),
            *mas,
        ))
    }

    get("api/movil/pantalla-comida") { p -> dia(p, fecha(p.q("fecha"))) }

    post("api/movil/pantalla-comida") { p ->
        val e = yo(p)
        val j = p.json
        val f = fecha(j.s("fecha"))
        val item = j.s("itemId")?.let { id -> e.items.firstOrNull { it.id == id } }
        val meal = j.s("mealId")?.let { id -> e.items.filter { mealId(it.fecha, it.slot) == id } }.orEmpty()
        fun sinItem() = fallo(404, en(p, "Ese alimento ya no está.", "That food is no longer there."))
        when (j.s("accion")) {
            "suplemento" -> {
                val s = e.sups.firstOrNull { it.id == j.s("id") && !it.archivado } ?: return@post fallo(404, en(p, "Ese suplemento ya no está.", "That supplement is no longer there."))
                val k = "$f|${s.id}"
                val n = e.tomas[k] ?: 0
                e.tomas[k] = if (j.s("op") == "menos") maxOf(0, n - 1) else if (n == 0 || s.c.si("repetible")) n + 1 else n
            }
            "anadirAReceta" -> {
                val r = e.recetas.firstOrNull { it.id == j.s("favId") } ?: return@post fallo(404, en(p, "Esa receta ya no está.", "That recipe is no longer there."))
                r.lineas = (r.lineas + meal.map { it.foodId to it.gramos }).groupBy({ it.first }, { it.second }).map { (k, v) -> k to v.sum() }
                if (r.nombreAuto) r.nombre = nombreDe(r.lineas.mapNotNull { alimento(e, it.first)?.s("nombre") })
                return@post dia(p, f, "aviso" to en(p, "Añadida a «${r.nombre}».", "Added to “${r.nombre}”."), "avisoRuta" to "/comida/recetas/${r.id}")
            }
            "favoritos" -> j.s("mealId")?.let { if (j.si("poner")) e.comidasFav += it else e.comidasFav -= it }
            "mover" -> {
                val slot = j.s("slot") ?: return@post fallo(400, en(p, "Falta el tramo.", "The meal slot is missing."))
                meal.forEach { it.slot = slot }
            }
            "borrarComida" -> e.items.removeAll(meal)
            "moverItem" -> { val i = item ?: return@post sinItem(); i.slot = j.s("slot") ?: i.slot }
            "replicarItem" -> {
                val i = item ?: return@post sinItem()
                e.items += Item(e.id("i"), j.s("destinoFecha")?.let { fecha(it) } ?: i.fecha, j.s("slot") ?: i.slot, i.foodId, i.gramos)
            }
            "copiarAlimento" -> {
                val a = alimento(e, (item ?: return@post sinItem()).foodId) ?: return@post sinItem()
                val id = e.id("a")
                e.propios[id] = a.mas("id" to id, "propio" to true)
                return@post dia(p, f, "aviso" to en(p, "«${a.s("nombre")}» está en Mis alimentos.", "“${a.s("nombre")}” is in My foods."))
            }
            "favorito" -> {
                val i = item ?: return@post sinItem()
                if (j.si("poner")) e.favoritos[i.foodId] = i.gramos else e.favoritos -= i.foodId
            }
            "borrarItem" -> e.items.remove(item ?: return@post sinItem())
            "gramos" -> { val i = item ?: return@post sinItem(); i.gramos = j.num("gramos") ?: i.gramos }
            "agua" -> e.items += Item(e.id("i"), f, if (f == hoy()) slotAhora() else tramos.last().s("clave")!!, "agua", j.num("ml") ?: 250.0)
            else -> return@post fallo(400, en(p, "Acción desconocida.", "Unknown action."))
        }
        dia(p, f)
    }

    // ── Añadir ──

    get("api/movil/anadir") { p ->
        val e = yo(p)
        val f = fecha(p.q("fecha"))
        val slot = p.q("slot")?.takeIf { tramos.any { t -> t.s("clave") == it } } ?: if (f == hoy()) slotAhora() else tramos.first().s("clave")!!
        val delTramo = e.items.filter { it.slot == slot }.asReversed()
        val recientes = delTramo.distinctBy { it.foodId }.take(8).mapNotNull { i -> alimento(e, i.foodId)?.let { alim(e, it, i.gramos) } }
        val comidas = delTramo.filter { it.fecha != f }.groupBy { mealId(it.fecha, it.slot) }.entries.take(5).map { (id, l) ->
            obj(
                "mealId" to id, "nombre" to (e.nombres[id] ?: l.mapNotNull { alimento(e, it.foodId)?.s("nombre") }.joinToString(", ")),
                "detalle" to "${l.first().fecha} · ${l.sumOf { cuanto(e, it.foodId, it.gramos, "kcal") }.roundToInt()} kcal",
            )
        }
        val todos = catalogo.values + e.propios.values
        ok(obj(
            "fecha" to f, "hoy" to hoy(), "slot" to slot,
            "tramos" to arr(tramos.map { obj("clave" to it.s("clave"), "nombre" to nombre(p, it)) }),
            "favoritos" to arr(e.favoritos.keys.mapNotNull { alimento(e, it)?.let { a -> alim(e, a) } }),
            "alimentosRecientes" to arr(recientes), "comidasRecientes" to arr(comidas),
            "recetas" to arr(e.recetas.map { r ->
                obj("id" to r.id, "nombre" to r.nombre, "fotoUrl" to r.foto?.let { "/api/foto/receta/${r.id}?v=$it" },
                    "detalle" to "${r.lineas.sumOf { (k, g) -> cuanto(e, k, g, "kcal") }.roundToInt()} kcal · ${r.lineas.size} " + en(p, "ingredientes", "ingredients"))
            }),
            "misAlimentos" to arr(e.propios.values.map { alim(e, it) }),
            "bebidas" to arr(todos.filter { it.si("liquido") }.map { alim(e, it) }),
            "hayIA" to true, "iaApple" to false,
        ))
    }

    /** Los alimentos que nombra un texto, con sus gramos («200 g de arroz», «dos huevos», «una tostada»). */
    fun leer(e: Despensa, texto: String): List<Pair<JsonObject, Double>> {
        val w = llano(texto).replace(Regex("(\\d+)(g|ml)\\b"), "$1 $2").split(Regex("[^a-z0-9ñ]+")).filter { it.isNotEmpty() }
        val todos = catalogo.values + e.propios.values
        val out = mutableListOf<Pair<JsonObject, Double>>()
        w.forEachIndexed { i, palabra ->
            val a = todos.firstOrNull { a ->
                palabra in (a["palabras"] as? JsonArray)?.map { llano((it as JsonPrimitive).content) }.orEmpty() ||
                    llano(a.s("nombre").orEmpty()).split(' ').first() == palabra
            } ?: return@forEachIndexed
            if (out.any { it.first === a }) return@forEachIndexed
            val gramos = if (i >= 3 && w[i - 1] == "de" && w[i - 2] in setOf("g", "gr", "gramos", "ml")) w[i - 3].toDoubleOrNull() else null
            val cuantos = w.getOrNull(i - 1)?.let { NUMEROS[it] ?: it.toDoubleOrNull() } ?: 1.0
            out += a to (gramos ?: cuantos * porDefecto(a))
        }
        return out
    }

    fun propuesta(p: Peticion, lineas: List<Pair<JsonObject, Double>>, texto: String): JsonObject {
        val kcal = lineas.sumOf { (a, g) -> (a.num("kcal") ?: 0.0) * g / 100 }
        return obj("propuesta" to obj(
            "nombrePlato" to nombreDe(lineas.map { it.first.s("nombre").orEmpty() }), "texto" to texto, "confianza" to 0.8,
            "comentario" to en(p, "Calculado con los alimentos de la base.", "Worked out from the food database."),
            "kcalMin" to (kcal * 0.9).roundToInt(), "kcalMax" to (kcal * 1.1).roundToInt(), "deEtiqueta" to false,
            "lineas" to arr(lineas.map { (a, g) ->
                obj(
                    "foodId" to a.s("id"), "nombre" to a.s("nombre"), "gramos" to g.roundToInt(), "gramosMin" to (g * 0.8).roundToInt(),
                    "gramosMax" to (g * 1.2).roundToInt(), "confianza" to 0.8, "unidad" to unidad(a), "marca" to a.s("marca"), "origen" to "base",
                    "fotoKey" to a.s("fotoKey"), "kcal100" to a.num("kcal"), "kcal100x" to a.num("kcal"), "p100" to a.num("proteina"),
                    "hc100" to a.num("hidratos"), "g100" to a.num("grasa"),
                )
            }),
        ))
    }

    fun nuevoAlimento(e: Despensa, id: String, j: JsonObject, antes: JsonObject?): JsonObject {
        fun v(k: String) = if (j.containsKey(k)) j[k] else antes?.get(k)
        val liquido = if (j.containsKey("liquido")) j.si("liquido") else antes?.si("liquido") == true
        val porciones = when {
            j["porciones"] is JsonArray -> j["porciones"]
            j.containsKey("porcion") -> j.num("porcion")?.takeIf { it > 0 }?.let { arr(listOf(obj("etiqueta" to "ración", "gramos" to it))) } ?: arr(emptyList())
            else -> antes?.get("porciones") ?: arr(emptyList())
        }
        val fotoKey = when { j.s("fotoId") != null -> "${System.currentTimeMillis()}"; j.si("quitarFoto") -> null; else -> antes?.s("fotoKey") }
        return obj(
            "id" to id, "nombre" to (j.s("nombre")?.trim() ?: antes?.s("nombre")), "marca" to (j.s("marca") ?: antes?.s("marca"))?.takeIf { it.isNotBlank() },
            "kcal" to v("kcal"), "proteina" to v("proteina"), "hidratos" to v("hidratos"), "grasa" to v("grasa"), "fibra" to v("fibra"),
            "liquido" to liquido, "porciones" to porciones, "fotoKey" to fotoKey, "propio" to true,
        ).also { e.propios[id] = it }
    }

    post("api/movil/anadir") { p ->
        val e = yo(p)
        val j = p.json
        val f = fecha(j.s("fecha"))
        val slot = j.s("slot") ?: slotAhora()
        fun noEsta() = fallo(404, en(p, "Ese alimento ya no está.", "That food is no longer there."))
        when (j.s("accion")) {
            "buscar" -> {
                val q = llano(j.s("q").orEmpty().trim())
                val todos = e.propios.values + catalogo.values
                ok("resultados" to arr(todos.filter { llano(it.s("nombre").orEmpty()).contains(q) || llano(it.s("marca").orEmpty()).contains(q) }.take(20).map { alim(e, it) }))
            }
            "anadirAlimento" -> {
                val a = alimento(e, j.s("foodId")) ?: return@post noEsta()
                e.items += Item(e.id("i"), f, slot, a.s("id")!!, j.num("gramos") ?: porDefecto(a))
                ok("ok" to true)
            }
            "anadirReceta" -> {
                val r = e.recetas.firstOrNull { it.id == j.s("favId") } ?: return@post fallo(404, en(p, "Esa receta ya no está.", "That recipe is no longer there."))
                r.lineas.filter { it.second > 0 }.forEach { (k, g) -> e.items += Item(e.id("i"), f, slot, k, g) }
                r.usos++
                ok("ok" to true)
            }
            "copiarComida" -> {
                val l = e.items.filter { mealId(it.fecha, it.slot) == j.s("mealId") }
                if (l.isEmpty()) return@post fallo(404, en(p, "Esa comida ya no está.", "That meal is no longer there."))
                l.forEach { e.items += Item(e.id("i"), f, slot, it.foodId, it.gramos) }
                e.nombres[mealId(l[0].fecha, l[0].slot)]?.let { e.nombres[mealId(f, slot)] = it }
                ok("ok" to true)
            }
            "favorito" -> {
                val id = alimento(e, j.s("foodId"))?.s("id") ?: return@post noEsta()
                if (j.si("poner")) e.favoritos[id] = j.num("gramos") else e.favoritos -= id
                ok("ok" to true)
            }
            "borrarReceta" -> { e.recetas.removeAll { it.id == j.s("favId") }; ok("ok" to true) }
            "crearAlimento" -> {
                if (j.s("nombre").isNullOrBlank()) return@post fallo(400, en(p, "Ponle un nombre.", "Give it a name."))
                if (j.num("kcal") == null) return@post fallo(400, en(p, "Faltan las kcal por 100 g.", "The kcal per 100 g are missing."))
                ok("alimento" to alim(e, nuevoAlimento(e, e.id("a"), j, null)))
            }
            "verAlimento" -> {
                val a = alimento(e, j.s("foodId")) ?: return@post noEsta()
                ok(obj(
                    "nombre" to a.s("nombre"), "marca" to a.s("marca"), "kcal" to a["kcal"], "proteina" to a["proteina"], "hidratos" to a["hidratos"],
                    "grasa" to a["grasa"], "fibra" to a["fibra"], "porciones" to a["porciones"], "propio" to a.si("propio"), "liquido" to a.si("liquido"),
                ))
            }
            "editarAlimento" -> {
                val a = alimento(e, j.s("foodId")) ?: return@post noEsta()
                val b = nuevoAlimento(e, if (a.si("propio")) a.s("id")!! else e.id("a"), j, a)
                ok("alimento" to alim(e, b))
            }
            "proponerTexto" -> {
                // With the phone's model ready, the phone reads the text: the package carries what it needs.
                if (p.r.cabecera("X-FitOS-IA-Movil") == "1") return@post ok("local" to obj(
                    "instrucciones" to "Estima los alimentos de una comida descrita por el usuario.", "tarea" to j.s("texto")))
                val l = leer(e, j.s("texto").orEmpty())
                if (l.isEmpty()) return@post fallo(422, en(p, "No he reconocido ningún alimento. Prueba con otras palabras.", "I didn't recognise any food. Try other words."))
                ok(propuesta(p, l, j.s("texto").orEmpty()))
            }
            "proponerTextoLocal" -> {
                // The phone's reading, each item matched by name against the food database.
                val todos = e.propios.values + catalogo.values
                val l = ((j["respuesta"] as? JsonObject)?.lista("items")).orEmpty().map { x ->
                    val nombre = llano(x.s("nombre").orEmpty())
                    (todos.firstOrNull { llano(it.s("nombre").orEmpty()) == nombre } ?: leer(e, nombre).firstOrNull()?.first ?: catalogo.getValue("plato")) to (x.num("gramos") ?: 0.0)
                }
                ok(propuesta(p, l, j.s("texto").orEmpty()))
            }
            "proponerFotos" -> {
                val ids = (j["fotoIds"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
                if (ids.any { it !in fotos }) return@post fallo(404, en(p, "No encuentro la foto.", "I can't find the photo."))
                val g = j.num("gramos")
                var l = leer(e, j.s("texto").orEmpty())
                if (l.isEmpty()) l = listOf(catalogo.getValue("plato") to (g ?: 300.0))
                else if (g != null) l.sumOf { it.second }.let { t -> l = l.map { it.first to it.second * g / t } }
                ok(propuesta(p, l, j.s("texto").orEmpty()))
            }
            "recalcular" -> {
                val todos = e.propios.values + catalogo.values
                val l = j.lista("lineas").map { x ->
                    val nombre = llano(x.s("nombre").orEmpty())
                    (todos.firstOrNull { llano(it.s("nombre").orEmpty()) == nombre } ?: leer(e, nombre).firstOrNull()?.first ?: catalogo.getValue("plato")) to (x.num("gramos") ?: 0.0)
                }
                val extra = leer(e, j.s("correccion").orEmpty()).filter { n -> l.none { it.first === n.first } }
                ok(propuesta(p, l + extra, j.s("correccion").orEmpty()))
            }
            "guardar" -> {
                val l = j.lista("lineas").filter { (it.num("gramos") ?: 0.0) > 0 && alimento(e, it.s("foodId")) != null }
                l.forEach { e.items += Item(e.id("i"), f, slot, it.s("foodId")!!, it.num("gramos")!!) }
                j.s("nombre")?.takeIf { it.isNotBlank() && l.isNotEmpty() }?.let { e.nombres[mealId(f, slot)] = it }
                ok("ok" to true)
            }
            else -> fallo(400, en(p, "Acción desconocida.", "Unknown action."))
        }
    }

    // ── Fotos ──

    post("api/movil/foto") { p ->
        if (p.r.cuerpo.isEmpty()) return@post fallo(400, en(p, "La foto ha llegado vacía.", "The photo arrived empty."))
        val id = "f" + (++nFoto)
        fotos += id
        ok("id" to id)
    }
    get("api/foto/*") { p ->
        val (tipo, id) = p.resto.split('/').let { it.getOrNull(0) to it.getOrNull(1) }
        val e = yo(p)
        val hay = when (tipo) {
            "alimento" -> alimento(e, id)?.s("fotoKey") != null
            "suplemento" -> e.sups.any { it.id == id && it.foto != null }
            "receta" -> e.recetas.any { it.id == id && it.foto != null }
            else -> false
        }
        if (hay) Respuesta(200, PIXEL, "image/png") else fallo(404, "No hay foto.")
    }

    // ── Recetas ──

    fun lineaJson(e: Despensa, foodId: String, g: Double) = alimento(e, foodId)?.let { a ->
        obj(
            "foodId" to foodId, "nombre" to a.s("nombre"), "marca" to a.s("marca"), "unidad" to unidad(a), "kcal100x" to a.num("kcal"),
            "p100" to a.num("proteina"), "gramos" to g, "fotoKey" to a.s("fotoKey"), "porciones" to a["porciones"],
        )
    }

    get("api/movil/receta") { p ->
        val e = yo(p)
        val tr = arr(tramos.map { obj("clave" to it.s("clave"), "nombre" to nombre(p, it)) })
        val id = p.q("id") ?: "nueva"
        if (id != "nueva") {
            val r = e.recetas.firstOrNull { it.id == id } ?: return@get fallo(404, en(p, "Esa receta ya no está.", "That recipe is no longer there."))
            return@get ok(obj(
                "id" to r.id, "nombre" to r.nombre, "nombreAuto" to r.nombreAuto, "propuesto" to nombreDe(r.lineas.mapNotNull { alimento(e, it.first)?.s("nombre") }),
                "slot" to r.slot, "lineas" to arr(r.lineas.mapNotNull { (k, g) -> lineaJson(e, k, g) }), "fotoUrl" to r.foto?.let { "/api/foto/receta/${r.id}?v=$it" },
                "hayIA" to true, "tramos" to tr, "usos" to r.usos,
            ))
        }
        val meal = p.q("meal")?.let { m -> e.items.filter { mealId(it.fecha, it.slot) == m } }.orEmpty()
        val lineas = meal.map { it.foodId to it.gramos } +
            listOfNotNull(p.q("food")?.let { k -> alimento(e, k)?.let { k to (p.q("g")?.toDoubleOrNull() ?: porDefecto(it)) } })
        val nombre = p.q("meal")?.let { e.nombres[it] } ?: nombreDe(lineas.mapNotNull { alimento(e, it.first)?.s("nombre") })
        ok(obj(
            "nombre" to nombre, "nombreAuto" to true, "propuesto" to nombre, "slot" to meal.firstOrNull()?.slot,
            "lineas" to arr(lineas.mapNotNull { (k, g) -> lineaJson(e, k, g) }), "deComida" to p.q("meal")?.takeIf { meal.isNotEmpty() },
            "hayIA" to true, "tramos" to tr, "usos" to 0,
        ))
    }

    post("api/movil/receta") { p ->
        val e = yo(p)
        val j = p.json
        val r = j.s("id")?.let { id -> e.recetas.firstOrNull { it.id == id } }
        fun noEsta() = fallo(404, en(p, "Esa receta ya no está.", "That recipe is no longer there."))
        when (j.s("accion")) {
            "nombre" -> ok("nombre" to nombreDe((j["nombres"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()))
            "guardar" -> {
                val lineas = j.lista("lineas").mapNotNull { l -> l.s("foodId")?.takeIf { alimento(e, it) != null }?.let { it to (l.num("gramos") ?: 0.0) } }.filter { it.second > 0 }
                if (lineas.isEmpty()) return@post fallo(400, en(p, "Pon la cantidad de al menos un ingrediente.", "Set the amount of at least one ingredient."))
                if (j.s("id") != null && r == null) return@post noEsta()
                val nombre = j.s("nombre")?.takeIf { it.isNotBlank() } ?: nombreDe(lineas.mapNotNull { alimento(e, it.first)?.s("nombre") })
                val x = r ?: Receta(e.id("r"), nombre, true, null, lineas).also { e.recetas += it }
                x.nombre = nombre; x.nombreAuto = j.si("nombreAuto"); x.slot = j.s("slot"); x.lineas = lineas
                when {
                    j.s("fotoId") != null -> x.foto = "${System.currentTimeMillis()}"
                    j.s("fotoDeAlimento") != null -> x.foto = alimento(e, j.s("fotoDeAlimento"))?.s("fotoKey") ?: x.foto
                    j.si("quitarFoto") -> x.foto = null
                }
                ok("id" to x.id, "nombre" to x.nombre, "fotoUrl" to x.foto?.let { "/api/foto/receta/${x.id}?v=$it" })
            }
            "desdeTexto" -> ok("lineas" to arr(leer(e, j.s("texto").orEmpty()).mapNotNull { (a, g) -> lineaJson(e, a.s("id")!!, g) }))
            "anadirHoy" -> {
                val x = r ?: return@post noEsta()
                val slot = x.slot ?: slotAhora()
                x.lineas.forEach { (k, g) -> e.items += Item(e.id("i"), hoy(), slot, k, g) }
                x.usos++
                ok("aviso" to en(p, "Apuntada en el día de hoy.", "Logged for today."))
            }
            "aAlimento" -> {
                val x = r ?: return@post noEsta()
                val total = x.lineas.sumOf { it.second }
                fun por100(k: String) = ((x.lineas.sumOf { (f, g) -> cuanto(e, f, g, k) } * 100 / total) * 10).roundToInt() / 10.0
                nuevoAlimento(e, e.id("a"), obj(
                    "nombre" to x.nombre, "kcal" to por100("kcal"), "proteina" to por100("proteina"), "hidratos" to por100("hidratos"),
                    "grasa" to por100("grasa"), "fibra" to por100("fibra"), "porcion" to total,
                ), null)
                e.recetas.remove(x)
                ok("abrir" to "/comida/alimentos")
            }
            "borrar" -> { e.recetas.remove(r ?: return@post noEsta()); ok("ok" to true) }
            else -> fallo(400, en(p, "Acción desconocida.", "Unknown action."))
        }
    }

    // ── Pantallas genéricas de comida (menú de la semana, editar una comida, mis alimentos) ──

    fun fila(tipo: String, vararg p: Pair<String, Any?>) = obj("tipo" to tipo, *p)
    fun seccion(rotulo: String?, filas: List<JsonObject>) = obj("rotulo" to rotulo, "filas" to arr(filas))

    pagina("/comida/menu") { p, ruta ->
        val e = yo(p)
        val lunes = LocalDate.parse(fecha(ruta.substringAfter("lunes=", "").substringBefore('&'))).let { it.minusDays(it.dayOfWeek.value - 1L) }
        ok(obj("titulo" to en(p, "Menú semanal", "Weekly menu"), "secciones" to arr((0L..6L).map { n ->
            val f = lunes.plusDays(n).toString()
            val filas = tramos.mapNotNull { t ->
                val l = e.items.filter { it.fecha == f && it.slot == t.s("clave") }
                if (l.isEmpty()) null else fila("clave", "texto" to nombre(p, t), "valor" to "${l.sumOf { cuanto(e, it.foodId, it.gramos, "kcal") }.roundToInt()} kcal",
                    "detalle" to l.mapNotNull { alimento(e, it.foodId)?.s("nombre") }.joinToString(", "))
            }
            seccion(f, filas.ifEmpty { listOf(fila("texto", "texto" to en(p, "Nada apuntado.", "Nothing logged."))) } +
                fila("boton", "texto" to en(p, "Ver el día", "See the day"), "ruta" to "/comida?fecha=$f"))
        })))
    }
    pagina("/comida/editar") { p, ruta ->
        val e = yo(p)
        val id = ruta.removePrefix("/comida/editar/").substringBefore('?')
        val l = e.items.filter { mealId(it.fecha, it.slot) == id }
        val i0 = l.firstOrNull() ?: return@pagina fallo(404, en(p, "Esa comida ya no está.", "That meal is no longer there."))
        ok(obj("titulo" to (e.nombres[id] ?: nombre(p, tramos.firstOrNull { it.s("clave") == i0.slot })), "subtitulo" to i0.fecha, "secciones" to arr(listOf(seccion(null,
            l.map { fila("clave", "texto" to alimento(e, it.foodId)?.s("nombre"), "valor" to "${it.gramos.roundToInt()} ${unidad(alimento(e, it.foodId))}",
                "detalle" to "${cuanto(e, it.foodId, it.gramos, "kcal").roundToInt()} kcal") } +
                fila("boton", "texto" to en(p, "Añadir alimento", "Add food"), "ruta" to "/comida/anadir?fecha=${i0.fecha}&slot=${i0.slot}"))))))
    }
    pagina("/comida/alimentos") { p, _ ->
        val e = yo(p)
        ok(obj("titulo" to en(p, "Mis alimentos y recetas", "My foods and recipes"), "secciones" to arr(listOf(
            seccion(en(p, "Alimentos", "Foods"), e.propios.values.map { a ->
                fila("clave", "texto" to a.s("nombre"), "valor" to "${a.num("kcal")?.roundToInt() ?: 0} kcal", "detalle" to "100 ${unidad(a)}")
            }.ifEmpty { listOf(fila("texto", "texto" to en(p, "Aún no has dado de alta ninguno.", "You haven't added any yet."))) }),
            seccion(en(p, "Recetas", "Recipes"), e.recetas.map { fila("boton", "texto" to it.nombre, "ruta" to "/comida/recetas/${it.id}") } +
                fila("boton", "texto" to en(p, "＋ Nueva receta", "＋ New recipe"), "ruta" to "/comida/recetas/nueva")),
        ))))
    }

    // ── Mis suplementos ──

    fun suplementos(p: Peticion, vararg mas: Pair<String, Any?>): Respuesta {
        val e = yo(p)
        val desde = LocalDate.now().minusDays(29)
        fun veces(s: Sup) = e.tomas.filter { (k, v) -> k.endsWith("|${s.id}") && !LocalDate.parse(k.substringBefore('|')).isBefore(desde) && v > 0 }
        fun foto(s: Sup) = s.foto?.let { "/api/foto/suplemento/${s.id}?v=$it" }
        return ok(obj(
            "lista" to arr(e.sups.filter { !it.archivado }.map { s ->
                s.c.mas(
                    "id" to s.id, "fotoUrl" to foto(s), "veces30" to veces(s).values.sum(), "adherencia30" to pct(veces(s).size.toDouble(), 30.0),
                    "momentoNombre" to nombre(p, momentos.firstOrNull { it.s("clave") == s.c.s("momento") }),
                )
            }),
            "archivados" to arr(e.sups.filter { it.archivado }.map { s ->
                obj("id" to s.id, "nombre" to s.c.s("nombre"), "marca" to s.c.s("marca"), "fotoUrl" to foto(s),
                    "detalle" to en(p, "Archivado · ${veces(s).values.sum()} tomas en 30 días", "Archived · ${veces(s).values.sum()} doses in 30 days"))
            }),
            "momentos" to arr(momentos.map { obj("clave" to it.s("clave"), "nombre" to nombre(p, it)) }), *mas,
        ))
    }

    get("api/movil/suplementos") { p -> suplementos(p) }

    post("api/movil/suplementos") { p ->
        val e = yo(p)
        val j = p.json
        val s = j.s("id")?.let { id -> e.sups.firstOrNull { it.id == id } }
        fun noEsta() = fallo(404, en(p, "Ese suplemento ya no está.", "That supplement is no longer there."))
        fun campos() = obj(*listOf("nombre", "marca", "dosis", "dosisRecomendada", "momento", "ingredientes", "notas").map { it to j.s(it)?.trim()?.takeIf { v -> v.isNotEmpty() } }.toTypedArray(),
            "factor" to (j.num("factor") ?: 1.0), "repetible" to j.si("repetible"), "webUrl" to s?.c?.s("webUrl"))
        when (j.s("accion")) {
            "crear", "actualizar" -> {
                if (j.s("nombre").orEmpty().trim().length < 2) return@post fallo(400, en(p, "Ponle un nombre.", "Give it a name."))
                if (j.s("accion") == "crear") e.sups += Sup(e.id("s"), campos()) else (s ?: return@post noEsta()).c = campos()
            }
            "importarUrl" -> {
                val url = j.s("url").orEmpty().trim()
                val partes = Regex("^https?://(?:www\\.)?([^/.]+)[^/]*/(.+)$").find(url)?.groupValues
                    ?: return@post fallo(422, en(p, "No he podido leer esa página.", "I couldn't read that page."))
                val nombre = partes[2].substringAfterLast('/').substringBefore('.').replace('-', ' ').trim().replaceFirstChar { it.uppercase() }
                val n = Sup(e.id("s"), obj("nombre" to nombre, "marca" to partes[1].uppercase(), "momento" to "manana", "factor" to 1.0, "repetible" to false, "webUrl" to url))
                n.foto = "${System.currentTimeMillis()}"
                e.sups += n
                return@post suplementos(p, "id" to n.id, "aviso" to en(p, "Revisa lo que he leído de la web.", "Check what I read from the page."))
            }
            "foto" -> {
                if (j.s("fotoId") !in fotos) return@post fallo(404, en(p, "No encuentro la foto.", "I can't find the photo."))
                (s ?: return@post noEsta()).foto = "${System.currentTimeMillis()}"
            }
            "quitarFoto" -> (s ?: return@post noEsta()).foto = null
            "archivar" -> (s ?: return@post noEsta()).archivado = true
            "reactivar" -> (s ?: return@post noEsta()).archivado = false
            "eliminar" -> {
                e.sups.remove(s ?: return@post noEsta())
                e.tomas.keys.removeAll { it.endsWith("|${s.id}") }
            }
            else -> return@post fallo(400, en(p, "Acción desconocida.", "Unknown action."))
        }
        suplementos(p)
    }
}
