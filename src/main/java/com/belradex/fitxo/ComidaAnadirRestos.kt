package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Public entry points that hand their arguments on unchanged and in the same order. Any change to
 * a target's parameters must be mirrored here. The states are star-projected, so callers can pass
 * any MutableState.
 */
fun forwardComidaAnadirLambda36_0_3_0(context: Context, state: MutableState<*>, state1: MutableState<*>, scope: CoroutineScope, state2: MutableState<*>, state3: MutableState<*>, corr: String, lineas: List<LineaEd>, nota: String) = comidaAnadirLambda36_0_3_0(context, state, state1, scope, state2, state3, corr, lineas, nota)

fun forwardComidaAnadirLambda36(context: Context, navegador: Navegador, scope: CoroutineScope, objeto: JsonObject, mapa: Map<*, *>, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>, state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, boxScope: BoxScope, composer: Composer, changed: Int) = comidaAnadirLambda36(context, navegador, scope, objeto, mapa, state, state1, state2, state3, state4, state5, state6, state7, state8, boxScope, composer, changed)

fun forwardComidaAnadirLambda36_0_4_0(context: Context, objeto: JsonObject, objeto1: JsonObject, state: MutableState<*>, state1: MutableState<*>, navegador: Navegador, state2: MutableState<*>, scope: CoroutineScope, state3: MutableState<*>, state4: MutableState<*>, lineas: List<LineaEd>) = comidaAnadirLambda36_0_4_0(context, objeto, objeto1, state, state1, navegador, state2, scope, state3, state4, lineas)

fun forwardComidaAnadirLambda36_0_12_0(context: Context, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, scope: CoroutineScope, state3: MutableState<*>, texto: String) = comidaAnadirLambda36_0_12_0(context, state, state1, state2, scope, state3, texto)

fun forwardComidaAnadirLambda36_0_16_0(context: Context, objeto: JsonObject, state: MutableState<*>, navegador: Navegador, state1: MutableState<*>, scope: CoroutineScope, state2: MutableState<*>, state3: MutableState<*>, comida: JsonObject) = comidaAnadirLambda36_0_16_0(context, objeto, state, navegador, state1, scope, state2, state3, comida)

fun forwardComidaAnadirLambda37_3_0(objeto: JsonObject, context: Context, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, navegador: Navegador, scope: CoroutineScope, state4: MutableState<*>, state5: MutableState<*>, indice: Int) = comidaAnadirLambda37_3_0(objeto, context, state, state1, state2, state3, navegador, scope, state4, state5, indice)

fun forwardComidaAnadirLambda36_0_13_0(scope: CoroutineScope, context: Context, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, fotos: List<String>, texto: String, numero: Int?) = comidaAnadirLambda36_0_13_0(scope, context, state, state1, state2, state3, fotos, texto, numero)

// Uncalled launchers split from ComidaAnadir.kt: their targets (enviarComida, recargarComida, enviarCambios,
// cargarNueva, guardarNueva, colocarNueva) are defined nowhere.
/** Lanza en segundo plano el envío de la comida con los dos textos recibidos. */
private fun informarCambio(
    scope: CoroutineScope,
    comida: JsonObject,
    comidaEstado: MutableState<JsonObject?>,
    ocupado: MutableState<JsonObject?>,
    base: String?,
    token: String?,
) {
    // This returns as soon as the coroutine is launched. The result reaches the caller only
    // through comidaEstado and ocupado.
    scope.launch { enviarComida(base, token, comida, comidaEstado, ocupado) }
}

/** Lanza en segundo plano la recarga de la comida. */
private fun recargar(
    scope: CoroutineScope,
    comida: JsonObject,
    comidaEstado: MutableState<JsonObject?>,
    context: Context,
    aviso: MutableState<String?>,
) {
    scope.launch { recargarComida(comida, comidaEstado, context, aviso) }
}

/** Lanza en segundo plano el envío de los cambios indicados. */
private fun aplicarCambios(
    scope: CoroutineScope,
    cambios: Map<String, String>,
    comida: JsonObject,
    comidaEstado: MutableState<JsonObject?>,
    aviso: MutableState<String?>,
) {
    scope.launch { enviarCambios(cambios, comida, comidaEstado, aviso) }
}

/**
 * Launches cargarNueva in the background and returns without waiting for it.
 */
private fun lanzarNueva(
    scope: CoroutineScope,
    seleccion: MutableState<JsonObject?>,
    comida: JsonObject,
    aviso: MutableState<String?>,
) {
    scope.launch { cargarNueva(seleccion, comida, aviso) }
}

/** Fija el plato nuevo como seleccionado y lanza su guardado. */
private fun alNuevo(
    scope: CoroutineScope,
    seleccion: MutableState<JsonObject?>,
    aviso: MutableState<String?>,
    comida: JsonObject,
    destino: MutableState<JsonObject?>,
    nuevo: JsonObject,
) {
    // The selection is set synchronously, before the save starts. guardarNueva does not receive
    // nuevo; it gets only aviso, comida and destino.
    seleccion.value = nuevo
    scope.launch { guardarNueva(aviso, comida, destino) }
}

/** Coloca el plato seleccionado (o la comida si no hay ninguno) en la posición indicada. */
private fun alGuardarNuevo(
    comida: JsonObject,
    context: Context,
    seleccion: MutableState<JsonObject?>,
    borrador: MutableState<JsonObject?>,
    comidaEstado: MutableState<JsonObject?>,
    destino: MutableState<JsonObject?>,
    navegador: Navegador,
    scope: CoroutineScope,
    progreso: MutableState<String>,
    enCurso: MutableState<Boolean>,
    i: Int,
) {
    // elegido is read before seleccion is cleared below. Swapping these lines would always fall
    // back to comida.
    val elegido = seleccion.value ?: comida
    borrador.value = null
    seleccion.value = null
    // If there is no current meal, this returns with borrador and seleccion already cleared, so
    // the draft is dropped and nothing is placed.
    val actual = comidaEstado.value ?: return
    ocupar(scope, progreso, enCurso, tx(context, "Un momento…")) {
        colocarNueva(actual, elegido, i, destino, navegador, comidaEstado)
    }
}

// Foreign drink search split from ComidaAnadir.kt (ComidaReglas, BurdoClaro, MarronClaro, GrandstanderFamily,
// FilaSeleccion are defined nowhere); the drinks tab is bebidasContenido.
/**
 * Drink search screen; picking a result passes its whole JSON object to onSelect.
 */
@Composable
private fun Bebidas(json: JsonObject, onSelect: (JsonObject) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var q by remember { mutableStateOf("") }
    var res by remember { mutableStateOf(listOf<JsonObject>()) }
    var cargando by remember { mutableStateOf(false) }
    CajaRotulo(tx(ctx, "Bebidas")) {
        val ciudad = ctx.getSharedPreferences("fitxo", Context.MODE_PRIVATE).getString("usuario_ciudad", "") ?: ""
        CampoBuscar(tx(ctx, "Busca bebidas..."), q, { q = it }, { res = it }, { cargando = it })
        if (cargando) { androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp)); CircularProgressIndicator(color = BurdoClaro, strokeWidth = 2.dp, modifier = Modifier.size(24.dp)) }
        // The warning needs both results and a stored city; a missing preference reads as "" and
        // hides it.
        if (res.isNotEmpty() && ciudad.isNotBlank()) {
            androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
            Text(tx(ctx, "⚠ A menudo los alimentos de la zona de @ no coinciden con la base de datos pública", arrayOf(ciudad)), color = MarronClaro, fontFamily = GrandstanderFamily, fontSize = 11.sp)
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        LazyColumn {
            // Each result must carry nombre, kcal100g, p100g, c100g and g100g as numeric text, or
            // building the row throws.
            items(res) { item ->
                FilaSeleccion(ComidaReglas.emojiPorNombre(item["nombre"]!!.jsonPrimitive.content), item["nombre"]!!.jsonPrimitive.content,
                    "${item["kcal100g"]!!.jsonPrimitive.content.toFloat().toInt()} kcal/100ml · P:${String.format("%.1f", item["p100g"]!!.jsonPrimitive.content.toFloat())} C:${String.format("%.1f", item["c100g"]!!.jsonPrimitive.content.toFloat())} G:${String.format("%.1f", item["g100g"]!!.jsonPrimitive.content.toFloat())}") { onSelect(item) }
                androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
            }
        }
    }
}

// Body of CampoBuscar's search before it was pointed at campoBuscarBusqueda:
private fun campoBuscarLocal() {
                job = scope.launch { kotlinx.coroutines.delay(500)
                    try {
                        onR(ComidaReglas.buscarAlimentoLocal(n))
                    } finally {
                        onC(false)
                    }
                }
}

// Uncalled private twin of CantidadAlimento split from ComidaAnadir.kt (ComidaSlot, esFavorito, kcalCada100,
// guardarFavorito, ComidaEditorAlimento, esLocal are defined nowhere); the public CantidadAlimento is built.
/**
 * Hoja de cantidad: elige raciones o gramos/ml, muestra kcal y proteína y permite marcar el
 * alimento como favorito.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CantidadAlimento(
    alimento: JsonObject,
    esLiquido: Boolean,
    dia: String,
    slot: ComidaSlot,
    /** `null` en el asistente: ahí "Añadir" no registra, solo devuelve los gramos. */
    registrar: ((dia: String, slot: ComidaSlot, alimento: JsonObject, gramos: Int) -> Unit)?,
    /** true al cambiar platos: el botón dice "Sustituir". */
    sustituir: Boolean = false,
    onConfirmarGramos: ((Int) -> Unit)? = null,
    onGuardarFavorito: ((JsonObject) -> Unit)? = null,
    /** Recibe la ruta de la foto elegida en el editor. */
    onEditar: ((String) -> Unit)? = null,
    onFavoritoCambiado: () -> Unit = {},
    onOmitir: () -> Unit,
) {
    val contexto = LocalContext.current
    val scope = rememberCoroutineScope()
    val unidad = if (esLiquido) "ml" else "g"
    var alimentoActual by remember { mutableStateOf(alimento) }
    // Nullable on purpose: a null value hides the star button entirely (see favorito?.let below).
    var favorito by remember { mutableStateOf<Boolean?>(esFavorito(alimentoActual)) }
    var mostrarEditor by remember { mutableStateOf(false) }
    // Computed only once, from the food passed in. Swapping alimentoActual through the editor
    // keeps the grams already chosen.
    var gramos by remember { mutableFloatStateOf(defaultGramos(alimentoActual, esLiquido)) }

    // Compares against the original alimento, not alimentoActual, so editing the same food again
    // keeps the favorite mark.
    fun onAlimentoElegido(nuevo: JsonObject) {
        // Si es otro alimento distinto al del menú, se desmarca el favorito.
        if (s(nuevo, "id") != s(alimento, "id")) favorito = false
        alimentoActual = nuevo
        onGuardarFavorito?.invoke(nuevo)
    }

    val textoBoton = if (sustituir) tx(contexto, "Sustituir") else tx(contexto, "Añadir")
    // registrar wins when both callbacks exist. If both are null, confirming does nothing.
    val confirmar: (Int) -> Unit = { g ->
        if (registrar != null) registrar(dia, slot, alimentoActual, g) else onConfirmarGramos?.invoke(g)
    }
    // Snapshot of the current food for this composition. The sheet and the star both use it.
    val actual = alimentoActual
    val k100 = kcalCada100(actual)

    // Dismissing the sheet is treated the same as pressing "Cancelar".
    ModalBottomSheet(onDismissRequest = onOmitir) {
        val nombre = s(actual, "nombre") ?: ""
        val marca = s(actual, "marca")
        val p100 = d(actual, "proteina100") ?: 0.0
        val porciones = objs(actual, "porciones")
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(Modifier.fillMaxWidth()) {
                Text(
                    tx(contexto, "Cancelar"),
                    modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = onOmitir),
                    color = ComidaTinta.Medio,
                    fontSize = 17.sp
                )
                Text(
                    tx(contexto, "Cantidad"),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Row(Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically) {
                    // The edit icon appears only when a caller can receive the chosen photo path.
                    if (onEditar != null) {
                        Box(
                            Modifier.size(36.dp).clickable { mostrarEditor = true },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.Edit, tx(contexto, "Editar el nombre y la foto"), tint = ComidaTinta.Medio)
                        }
                    }
                    favorito?.let { esFav ->
                        Box(
                            Modifier.size(36.dp).clickable {
                                // The star flips at once, before the save finishes. A failed save
                                // flips it back. onFavoritoCambiado runs either way.
                                val nuevo = !esFav
                                favorito = nuevo
                                scope.launch {
                                    // Si no se pudo guardar, se deshace el cambio.
                                    if (!guardarFavorito(actual, nuevo, gramos.toInt())) favorito = !nuevo
                                    onFavoritoCambiado()
                                }
                            },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                if (esFav) Icons.Filled.Star else Icons.Filled.StarBorder,
                                tx(contexto, if (esFav) "Quitar de favoritos" else "Añadir a favoritos"),
                                tint = if (esFav) Color(0xFFF59E1A) else SEC
                            )
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                ComidaImagen(
                    url = rutaFotoAlimento(s(actual, "id") ?: "", s(actual, "fotoKey")),
                    size = 56.dp
                )
                Spacer(Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(nombre, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    if (marca != null) Text(marca, color = SEC, fontSize = 15.sp)
                    // Sin decimales si es entero; si no, con coma decimal.
                    val proteina = if (p100 % 1.0 == 0.0) p100.toInt().toString() else p100.toString().replace('.', ',')
                    Text("$k100 kcal · $proteina g prot. por 100 $unidad", color = SEC, fontSize = 12.sp)
                }
            }

            // The row of portion shortcuts is left out when the food has no portions.
            if (porciones.isNotEmpty()) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    porciones.forEach { porcion ->
                        val etiqueta = s(porcion, "etiqueta") ?: ""
                        Text(
                            etiqueta,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(ComidaTinta.gris(0.92))
                                .clickable { gramos = (i(porcion, "gramos") ?: 0).toFloat() }
                                .padding(horizontal = 12.dp, vertical = 7.dp)
                        )
                    }
                }
            }

            SelectorGramos(
                gramos = gramos,
                unidad = unidad,
                equivalencia = "≈ ${(gramos.toInt() * k100) / 100} kcal",
                alCambiar = { gramos = it }
            )
            // Enabled for any positive value, but the callback receives the truncated integer.
            BotonNegro(textoBoton, enabled = gramos > 0f, accion = { confirmar(gramos.toInt()) })
        }
    }

    // Drawn outside the sheet. Choosing a photo closes the editor and the sheet first, then hands
    // the path to onEditar.
    if (mostrarEditor && onEditar != null) {
        ComidaEditorAlimento(
            alimento = alimentoActual,
            origenRemoto = !esLocal(alimentoActual),
            onGuardar = { nuevo -> onAlimentoElegido(nuevo) },
            onCerrar = { mostrarEditor = false },
            onElegirFoto = { ruta ->
                mostrarEditor = false
                onOmitir()
                onEditar(ruta)
            }
        )
    }
}

/**
 * Starting amount: the grams of the first portion whose label contains "pieza" (case-sensitive)
 * and has a gramos value. Otherwise 200 ml for liquids or 100 g for solids.
 */
private fun defaultGramos(alimento: JsonObject, esLiquido: Boolean): Float {
    val porciones = objs(alimento, "porciones")
    // Portions labelled "pieza" but missing gramos are skipped, and the search moves on to the
    // next one.
    val cacheada = porciones.firstNotNullOfOrNull { porcion ->
        val etiqueta = s(porcion, "etiqueta") ?: ""
        if (etiqueta.contains("pieza")) i(porcion, "gramos")?.toFloat() else null
    }
    return cacheada ?: if (esLiquido) 200f else 100f
}

