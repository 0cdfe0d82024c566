/*
 * Picks the body of the share-workout sheet from the loading state. A loaded summary takes
 * priority and becomes the share sheet: its fields are joined by textoCompartirPA, its story file
 * is passed on, and a "competicion" animoTipo marks it as a competition. Otherwise a failure shows
 * a retry, and anything else shows a loading text.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Cuerpo ajeno que estaba dentro de HojaCompartirEntrenoPA (AmigosCompartir.kt).
@Composable
private fun HojaCompartirEntrenoAjena(sesionId: String, resumen: JsonObject?, fallo: Boolean, vuelta: MutableState<Int>, cerrar: () -> Unit, abrir: (String) -> Unit) {
        val r = resumen
        when {
            // Missing fields fall back to "" or "0", so the sheet still renders.
            r != null -> HojaCompartirEntrenoPA(
                sesionId = sesionId,
                texto = textoCompartirPA((r["rutina"] ?: JsonPrimitive("")).jStr(), (r["fecha"] ?: JsonPrimitive("")).jStr(), (r["sets"] ?: JsonPrimitive("0")).jStr(), (r["duracion"] ?: JsonPrimitive("")).jStr(), (r["volumen"] ?: JsonPrimitive("0")).jStr(), (r["prs"] ?: JsonPrimitive("0")).jStr()),
                archivoStory = (r["archivo"] ?: JsonPrimitive("")).jStr(),
                esCompetencia = (r["animoTipo"] ?: JsonPrimitive("")).jStr() == "competicion",
                cerrar = cerrar, abrir = abrir)
            // fallo only counts when there is no summary, so a stale failure flag never hides a
            // loaded one.
            fallo -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(stringResource(R.string.compartir_no_cargado), fontWeight = FontWeight.Medium, color = Tinta.texto)
                    // Retry only increments the shared vuelta counter. Nothing here reloads, so
                    // loading again depends on whatever reads that state.
                    TextButton(onClick = { vuelta.value++ }) { Text(stringResource(R.string.reintentar), color = Tinta.acento) }
                }
            }
            else -> Text(stringResource(R.string.cargando), Modifier.padding(40.dp), color = Tinta.textoTenue)
        }
}
