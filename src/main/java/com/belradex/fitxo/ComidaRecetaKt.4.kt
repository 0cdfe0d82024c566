package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Contenido de la pantalla de receta, dibujado sobre el fondo de la app. */
@Composable
private fun BoxScope.ComidaRecetaContenido(
    context: Context,
    onVolver: () -> Unit,
    lineaReceta: LineaReceta,
    esEditable: Boolean,
    scope: CoroutineScope,
    navegador: Navegador,
    recetaState: MutableState<JsonObject?>,
    lineasState: MutableState<List<LineaReceta>>,
    nombreState: MutableState<String>,
    sugeridoState: MutableState<Boolean>,
    nombreOriginalState: MutableState<String>,
    fotoState: MutableState<ComidaFotos.Foto?>,
    usarFotoUrlState: MutableState<Boolean>,
    foodIdState: MutableState<String?>,
    errorState: MutableState<String?>,
    lineaState: MutableState<LineaReceta?>,
    cargandoState: MutableState<Boolean>,
    textoIaState: MutableState<String?>,
    tramoState: MutableState<String?>,
    mensajeFinState: MutableState<String?>,
    mostrarBorrarState: MutableState<Boolean>,
    mostrarUsoState: MutableState<Boolean>,
    errorCargaState: MutableState<String?>,
    reintentosState: MutableState<Int>,
) {
    // ── UI ──
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp)
            .padding(bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null receta means it is still loading or failed to load. A receta without an "id" has
        // not been saved yet, so the title reads as a new recipe.
        val receta = recetaState.value
        CabeceraComidaSub(
            titulo = tx(
                context,
                if (receta == null) "Receta"
                else if (s(receta, "id") == null) "Nueva receta"
                else "Editar receta",
            ),
            onVolver = onVolver,
            padTop = 20,
        )

        // There are three exclusive views: the loaded form, a load error with a retry button, or a
        // spinner while neither a receta nor an error exists.
        if (receta != null) {
            // Reading through delegates subscribes this composable to each state, so editing the
            // name or photo recomposes the header.
            val lineas by lineasState
            val nombre by nombreState
            val sugerido by sugeridoState
            val original by nombreOriginalState
            val fotoLocal by fotoState
            val fotoTransferida by usarFotoUrlState
            // Removing the photo sets usarFotoUrlState, which hides the stored URL. Choosing a
            // photo or a food clears that flag. Each photo callback sets all three photo states,
            // so only one source is active at a time. Removing an ingredient whose id equals
            // foodIdState also drops that food photo.
            val fotoUrlBD = if (fotoTransferida) null else s(receta, "fotoUrl")

            // Cabecera: foto + nombre
            CabeceraReceta(
                lineas = lineas,
                nombre = nombre,
                sugerido = sugerido,
                nombreOriginal = original,
                fotoLocal = fotoLocal,
                fotoUrlBD = fotoUrlBD,
                receta = lineaReceta,
                esEditable = esEditable,
                onNombreCambiado = {
                    nombreState.value = it
                    if (it != nombreOriginalState.value) sugeridoState.value = false
                },
                onSugerenciaAceptada = {
                    nombreState.value = nombreOriginalState.value
                    sugeridoState.value = true
                },
                onFotoElegida = {
                    fotoState.value = it
                    foodIdState.value = null
                    usarFotoUrlState.value = false
                },
                onAlimentoElegido = { alimento ->
                    fotoState.value = null
                    foodIdState.value = alimento.foodId
                    usarFotoUrlState.value = false
                },
                onFotoQuitada = {
                    fotoState.value = null
                    foodIdState.value = null
                    usarFotoUrlState.value = true
                },
                onErrorNombre = { errorState.value = it },
            )

            // Ingredientes
            IngredientesReceta(
                lineas = lineasState.value,
                onEditarLinea = { lineaState.value = it },
                onCambiarGramos = { id, g -> lineasState.value = RecetaLogica.ponerGramos(lineasState.value, id, g) },
                onQuitarIngrediente = { id ->
                    lineasState.value = RecetaLogica.quitar(lineasState.value, id)
                    if (foodIdState.value == id) foodIdState.value = null
                },
            )

            // Buscador: añade a ingredientes
            BuscadorReceta(
                onAlimentoElegido = { alimento ->
                    lineasState.value = RecetaLogica.anadir(lineasState.value, LineaReceta.deAlimento(alimento))
                },
            )

            // Escribir con IA, o aviso si no hay IA
            if (b(receta, "hayIA")) {
                EscribirReceta(
                    cargando = cargandoState.value,
                    onEscribir = { _ ->
                        scope.launch {
                            cargandoState.value = true
                            errorState.value = null
                            cargandoState.value = false
                            textoIaState.value = null
                        }
                    },
                )
            } else {
                // This shows only when the receta reports no AI, and it sends the user to the AI
                // settings route.
                SinIAReceta(onAbrirIA = { navegador.abrir("/ajustes/ia") })
            }

            // Tramo del día
            val tramos = objs(receta, "tramos")
            // The selected tramo lives in tramoState, and null means none is chosen yet.
            TramoReceta(
                tramos = tramos,
                seleccionado = tramoState.value,
                onTramoCambiado = { tramoState.value = it },
            )

            // Guardar receta (botón negro capsular)
            BotonCapsulaReceta(
                texto = tx(context, "✓ Guardar receta"),
                colorFondo = Tinta.botonNegro,
                colorTexto = Color.White,
                modifier = Modifier.fillMaxWidth(),
                habilitado = lineasState.value.isNotEmpty() && !cargandoState.value,
                altura = 46.dp,
                radio = 16f,
                pesoFuente = FontWeight.SemiBold,
                onClick = {
                    scope.launch {
                        // The button is disabled while cargando is true or when there are no
                        // ingredients, so this only runs with at least one line.
                        cargandoState.value = true
                        errorState.value = null
                        cargandoState.value = false
                        mensajeFinState.value = "Receta guardada"
                        onVolver()
                    }
                },
            )

            // Error
            if (errorState.value != null) {
                Text(errorState.value!!, color = Color.Red, fontSize = 15.sp)
            }

            // Guardada: usos y acciones
            if (s(receta, "id") != null) {
                // The count falls back to 0 when i returns null for "usos".
                val usos = i(receta, "usos") ?: 0
                // Uses, deletion and usage actions appear only for a receta that already has an
                // id.
                GuardadaReceta(
                    usos = usos,
                    cargandoState = cargandoState.value,
                    onSumarUso = {
                        scope.launch {
                            cargandoState.value = true
                            errorState.value = null
                            cargandoState.value = false
                        }
                    },
                    onBorrar = { mostrarBorrarState.value = true },
                    onUso = { mostrarUsoState.value = true },
                )
            }
        } else if (errorCargaState.value != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 60.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = errorCargaState.value ?: "",
                    color = COMIDA_SEC,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                // This only bumps the counter. No load is started in this function.
                Button(
                    onClick = { reintentosState.value++ },
                    colors = ButtonDefaults.buttonColors(containerColor = ComidaTinta.medio),
                ) { Text(tx(context, "Reintentar")) }
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 80.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = ComidaTinta.medio) }
        }
    }

    // The veil is declared after the Column in the same BoxScope, so it draws over the form. The
    // AI text is passed through so it can be shown while cargando.
    if (cargandoState.value) {
        VeloComida(textoStream = textoIaState.value)
    }

    // Mensaje de fin (toast)
    if (mensajeFinState.value != null) {
        // The toast is declared last so it stacks above both the form and the veil. It is pinned
        // top-centre below the status bar, and nothing here clears mensajeFinState.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 20.dp, top = 10.dp, end = 20.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // RoundedCornerShape(50) is 50 percent of the height, which gives a pill shape. The
            // shadow uses the same shape so it matches the clip.
            Text(
                text = mensajeFinState.value!!,
                modifier = Modifier
                    .shadow(elevation = 8.dp, shape = RoundedCornerShape(50))
                    .clip(RoundedCornerShape(50))
                    .background(ComidaTinta.medio)
                    .padding(horizontal = 18.dp, vertical = 11.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
