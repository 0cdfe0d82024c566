package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

// Helpers for the recipe screen: fill its states from a meal's JSON and check whether
// the edited values differ from the saved ones.

private fun poner(
    json: MutableState<JsonObject?>,
    slot: MutableState<String?>,
    nombre: MutableState<String>,
    nombreAuto: MutableState<Boolean>,
    propuesto: MutableState<String>,
    lineas: MutableState<List<LineaReceta>>,
    nombresLineas: MutableState<List<String>>,
    textoBusqueda: MutableState<String?>,
    d: JsonObject
) {
    val unicas = RecetaLogica.unicas(objs(d, "lineas").map { LineaReceta.deJson(it) })
    json.value = d
    slot.value = s(d, "slot")
    nombre.value = s(d, "nombre") ?: ""
    nombreAuto.value = b(d, "nombreAuto")
    // Without a stored proposal, an automatic name proposes the current name
    propuesto.value = s(d, "propuesto") ?: (if (nombreAuto.value) nombre.value else "")
    lineas.value = unicas
    nombresLineas.value = unicas.map { it.nombre }
    textoBusqueda.value = null
}

private fun hayCambios(
    json: MutableState<JsonObject?>,
    foto: MutableState<ComidaFotos.Foto?>,
    pendiente: MutableState<String?>,
    marcado: MutableState<Boolean>,
    nombre: MutableState<String>,
    slot: MutableState<String?>,
    lineas: MutableState<List<LineaReceta>>
): Boolean {
    // With no meal loaded there is nothing to compare, so this reports no changes.
    val d = json.value ?: return false
    // Saved lines go through the same unicas step as in poner, so freshly loaded lines,
    // deduplicated there, match this fingerprint.
    val huellaOrig = RecetaLogica.huella(RecetaLogica.unicas(objs(d, "lineas").map { LineaReceta.deJson(it) }))
    // A photo, a pending value or a mark always counts as a change; name, slot and lines are
    // compared only without them.
    if (foto.value == null && pendiente.value == null && !marcado.value) {
        if (nombre.value == (s(d, "nombre") ?: "") &&
            slot.value == s(d, "slot") &&
            RecetaLogica.huella(lineas.value) == huellaOrig
        ) {
            return false
        }
    }
    return true
}
