package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.roundToInt

/** Lógica pura de la subvista de Gimnasio, sin Android. */
object GimnasioLogica {
    const val KG_POR_LB_GIM = 0.45359237

    /** Pila de sub-pantallas a partir de los tramos de la ruta (sin la consulta). */
    fun pila(ruta: String): List<PasoGim> {
        val p = ruta.substringBefore('?').split('/').filter { it.isNotEmpty() }
        val pila = mutableListOf<PasoGim>(PasoGim.Lista)
        if (p.size >= 3) pila += PasoGim.Gym(p[2])
        if (p.size >= 4) pila += PasoGim.Grupo(p[2], p[3])
        return pila
    }

    /** Asistente a abrir según el parámetro de la ruta (`crear` o `asistente`). */
    fun pide(ruta: String): String? =
        ruta.substringAfter('?', "").split('&')
            .firstOrNull { it.substringBefore('=') == "asistente" }
            ?.let { "crear".takeIf { _ -> it.substringAfter('=', "") == "nuevo" } ?: "asistente" }

    /** Pesos numéricos de un objeto del tipo `{ "pesos": [..] }`. */
    fun pesos(o: JsonObject): List<Double> =
        a(o, "pesos").mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }

    /** Peso para mostrar (kg→lb redondeado a 0,5 si corresponde, y a dos decimales),
     *  sin añadir la unidad. */
    fun visto(kg: Double, libras: Boolean, en: Boolean): String {
        val v = if (libras) (kg / KG_POR_LB_GIM * 2).roundToInt() / 2.0 else kg
        val s = ((v * 100).roundToInt() / 100.0).let {
            if (it % 1.0 == 0.0) it.toLong().toString() else it.toString().trimEnd('0').trimEnd('.')
        }
        return if (en) s else s.replace('.', ',')
    }

    /** Texto de peso del usuario a kg, o `null` si no es válido (0,25–500 kg). */
    fun aKg(texto: String, libras: Boolean): Double? {
        val v = texto.replace(',', '.').trim().toDoubleOrNull() ?: return null
        val kg = if (libras) (v * KG_POR_LB_GIM * 100).roundToInt() / 100.0 else v
        return kg.takeIf { it in 0.25..500.0 }
    }
}
