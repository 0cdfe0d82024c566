package com.belradex.fitxo

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// MARK: - Colores -----------------------------------------------------------

private val SEC = Color(0xFF8A8A8E)
private val BORDE = ComidaTinta.gris(0.8)

// MARK: - Estados -----------------------------------------------------------

@Composable
fun ComidaAnadir(
    ruta: String,
    nav: Navegador,
    datosPrueba: JsonObject? = null,
    recetaPrueba: JsonObject? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomputed only when ruta changes.
    val params = remember(ruta) { parametrosRuta(ruta) }

    val datos = remember { mutableStateOf<JsonObject?>(datosPrueba) }
    val error = remember { mutableStateOf<String?>(null) }
    // With no "modo" in the route, the mode starts as "habitual".
    val modo = remember { mutableStateOf(params["modo"] ?: "habitual") }
    val ocupado = remember { mutableStateOf(false) }
    val mensaje = remember { mutableStateOf(tx(context, "Un momento…")) }
    val recetaCreada = remember { mutableStateOf<JsonObject?>(recetaPrueba) }
    val porPeso = remember { mutableStateOf<JsonObject?>(null) }
    val canEdit = remember { mutableStateOf<String?>(null) }
    val okMsg = remember { mutableStateOf<String?>(null) }
    val aBorrar = remember { mutableStateOf<JsonObject?>(null) }

    suspend fun cargar(fecha: String?, slot: String?) {
        // With preview data set, no engine call is made and the supplied object is kept.
        if (datosPrueba != null) {
            datos.value = datosPrueba
            return
        }
        if (fecha == null || slot == null) {
            error.value = "Faltan datos para abrir esta comida."
            return
        }
        try {
            datos.value = AnadirMotor.garantizar(fecha, slot)
            error.value = null
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception carries no message, so the dialog
            // never shows an empty body.
            error.value = e.message ?: "ERROR"
        }
    }

    // Keyed on ruta, and only loads while datos is null, so preloaded or already loaded data is
    // not fetched again on recomposition.
    LaunchedEffect(ruta) {
        if (datos.value == null) cargar(params["fecha"], params["slot"])
    }

    FondoFitXO {
    }

    porPeso.value?.let { alimento ->
        CantidadAlimento(
            alimento,
            tx(context, "Añadir"),
            {
                // Clearing porPeso removes the quantity sheet, since it is only composed while
                // this value is non-null.
                porPeso.value = null
                canEdit.value = null
            },
            {
                scope.launch {
                    // In preview mode the refresh is skipped so the preview data stays unchanged.
                    if (datosPrueba != null) return@launch
                    try {
                        datos.value = AnadirMotor.refrescar(datos.value?.s("id") ?: return@launch)
                    } catch (e: Exception) {
                        error.value = e.message ?: "ERROR"
                    }
                }
            },
            { valor ->
                canEdit.value = null
                scope.launch {
                    if (datosPrueba != null) return@launch
                    try {
                        val id = datos.value?.s("id") ?: return@launch
                        datos.value = AnadirMotor.agregar(id, valor)
                    } catch (e: Exception) {
                        error.value = e.message ?: "ERROR"
                    }
                }
            },
            nav.abrir,
            { valor ->
                porPeso.value = null
                canEdit.value = null
                mensaje.value = tx(context, "Un momento…")
                ocupado.value = true
                scope.launch {
                    try {
                        val id = datos.value?.s("id") ?: return@launch
                        datos.value = AnadirMotor.agregar(id, valor)
                    } catch (e: Exception) {
                        error.value = e.message ?: tx(context, "No se ha podido")
                    } finally {
                        // Runs in finally, so the busy flag is also cleared when the missing id
                        // ends the launch early through return@launch.
                        ocupado.value = false
                    }
                }
            },
        )
    }

    // The error dialog needs loaded data and no created recipe, so a failure during the first load
    // never opens this dialog.
    if (error.value != null && recetaCreada.value == null && datos.value != null) {
        AlertDialog(
            onDismissRequest = { error.value = null },
            confirmButton = {
                TextButton(onClick = { error.value = null }) {
                    Text(tx(context, "Vale"))
                }
            },
            title = { Text(tx(context, "No se ha podido")) },
            text = { Text(error.value ?: "") },
        )
    }

    okMsg.value?.let { ok ->
        AlertDialog(
            onDismissRequest = { okMsg.value = null },
            confirmButton = {
                TextButton(onClick = { okMsg.value = null }) {
                    Text(tx(context, "Vale"))
                }
            },
            title = { Text(tx(context, "Hecho")) },
            text = { Text(ok) },
        )
    }

    // The dialog lives while aBorrar is set; confirming clears it first, so it closes before the
    // deletion starts.
    aBorrar.value?.let { receta ->
        AlertDialog(
            onDismissRequest = { aBorrar.value = null },
            confirmButton = {
                TextButton(onClick = {
                    aBorrar.value = null
                    mensaje.value = tx(context, "Un momento…")
                    ocupado.value = true
                    scope.launch {
                        try {
                            // Without a recipe id the launch ends here and nothing is deleted or
                            // refreshed.
                            RecetaMotor.borrarProducto(receta.s("id") ?: return@launch)
                            // Only the refresh depends on preview mode; the deletion above runs
                            // either way.
                            if (datosPrueba == null) {
                                datos.value = AnadirMotor.refrescar(datos.value?.s("id") ?: return@launch)
                            }
                        } catch (e: Exception) {
                            error.value = e.message ?: tx(context, "No se ha podido")
                        } finally {
                            ocupado.value = false
                        }
                    }
                }) {
                    Text(tx(context, "Borrar receta"), color = Color(0xFFDC2626))
                }
            },
            dismissButton = {
                TextButton(onClick = { aBorrar.value = null }) {
                    Text(tx(context, "Cancelar"))
                }
            },
            text = {
                Text(
                    fmt(
                        tx(context, "¿Borrar «%@»? Lo que ya apuntaste con ella no se borra."),
                        receta.s("nombre") ?: "",
                    )
                )
            },
        )
    }
}
