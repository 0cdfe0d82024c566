package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Restos de la portada que llaman a piezas que no existen en la app (Buzon, tProd, los fijar*
// y esquiPortadaPantallaFondo); la portada hace lo mismo con su propio estado.

private fun esquiPortadaSolicitarRestos(scope: CoroutineScope, nombrePreparado: String) {
                scope.launch {
                    val ok = Buzon.enviar(
                        entrada = Buzon.Entrada(
                            categoria = Buzon.Categoria.SOLICITUDES,
                            comentario = tProd("Me gustaría ver la estación «%s» en FitXO.").format(nombrePreparado),
                            enviarEstacion = false,
                            promociones = false,
                        ),
                    )
                    // Reset before branching, so it is cleared on both success and failure.
                    enviando = false
                    // A non-null `hecho` swaps the whole form for the confirmation branch below.
                    if (ok) hecho = tProd("Hemos guardado «%s». ¡Gracias!").format(nombrePreparado)
                    else error = tProd("No se ha podido enviar. Revisa la conexión e inténtalo de nuevo.")
                }
}

private fun solicitarEnviarAccion(
    textoBExito: String,
    scope: CoroutineScope,
    cargando: MutableState<Boolean>,
    lastRequestedTextoB: MutableState<String?>,
    query: MutableState<String?>,
) {
    // Only send texts of two or more characters, and never while another request is running.
    if (textoBExito.length < 2) return
    // Rejects the call while a request is in flight; setting the flag on the next line, before
    // launching, also turns away a second tap made before the coroutine starts.
    if (leerCargando(cargando)) return
    ponerCargando(cargando, true)
    solicitarSetValue(lastRequestedTextoB, null)
    // The flag is cleared inside esquiPortadaSolicitarEnviar, which is the only thing shown that
    // lets sending happen again.
    scope.launch {
        esquiPortadaSolicitarEnviar(
            query = textoBExito,
            lastRequestedTextoB = lastRequestedTextoB,
            textoBExito = query,
            cargando = cargando,
        )
    }
}

private fun irALista(scope: CoroutineScope, enLista: MutableState<Boolean?>, viendoFicha: MutableState<Boolean>, scroll: ScrollState) {
    fijarBool12(enLista, true)
    fijarBool15(viendoFicha, false)
    scope.launch { scroll.animateScrollTo(0) }
}

// Desde una ficha abierta vuelve a la lista; si no, sale de la pantalla
private fun atrasEsquiPortada(volverALista: () -> Unit, salido: BooleanArray, navegador: Navegador, enLista: MutableState<Boolean?>, viendoFicha: MutableState<Boolean>) {
    // Only an explicit false counts as "in a ficha". A null enLista falls through and leaves the
    // screen.
    if (leerBool11(enLista) == false && leerBool14(viendoFicha)) {
        volverALista()
    } else {
        salido[0] = true
        // Cached data for this route is dropped before navigating back, so the next visit reloads
        // it.
        EsquiEstacionDatos.olvidar("/entrenar/esqui")
        navegador.atras()
    }
}

private fun tocarEstacion(feedback: HapticFeedback, fichaActual: String?, scope: CoroutineScope, estacionPendiente: MutableState<EsquiPortadaDatos.EstacionLista>, extras: MutableState<EsquiEstacionExtras>, portada: MutableState<EsquiPortadaDatos?>, fichaElegida: MutableState<String?>, enLista: MutableState<Boolean?>, viendoFicha: MutableState<Boolean>, scroll: ScrollState, e: EsquiPortadaDatos.EstacionLista) {
    feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    val ficha = e.ficha
    // A station that is pronto or has no ficha is only stored as pending and never opened.
    if (e.pronto || ficha == null) {
        fijarLista32(estacionPendiente, e)
    } else {
        // Reopening the ficha already shown keeps its extras. Any other ficha starts from empty
        // extras.
        if (ficha != fichaActual) {
            fijarExtras18(extras, EsquiEstacionExtras())
            val datos = leerDatos2(portada)
            // If the ficha is the portada's own, null is stored and no separate ficha is selected.
            fijarTexto9(fichaElegida, if (ficha == datos?.ficha) null else ficha)
        }
        fijarBool12(enLista, false)
        fijarBool15(viendoFicha, true)
        scope.launch { scroll.animateScrollTo(0) }
    }
}

private fun alternarMiEstacion(context: Context, aviso: MutableState<String?>, scope: CoroutineScope, ocupado: MutableState<Boolean>, miEstacion: MutableState<String?>, fichaActual: String?, extras: MutableState<EsquiEstacionExtras>, portada: MutableState<EsquiPortadaDatos?>, fichaElegida: MutableState<String?>, e: EsquiPortadaDatos.EstacionLista, enfocar: Boolean) {
    // Taps are ignored while an earlier change is still inside its 2-second notice window, and for
    // stations marked pronto.
    if (leerBool23(ocupado) || e.pronto) return
    val anterior = leerTexto20(miEstacion)
    // Tapping the station that is already chosen clears the choice (null) instead of choosing it
    // again.
    val nueva: String? = if (anterior == e.id) null else e.id
    // Set busy before saving, so a second tap cannot start an overlapping change. Only the delayed
    // job below clears it.
    fijarBool24(ocupado, true)
    fijarTexto21(miEstacion, nueva)
    EsquiEstacionDatos.guardarMiEstacion(context, nueva)
    aviso.value = EsquiPortadaLogica.textoAviso(e.nombre, nueva != null)
    // The station is focused only when it was just chosen and the caller asked for focus. Clearing
    // it never moves the view.
    if (nueva != null && enfocar) {
        e.ficha?.let { fichaEnfocar ->
            val aEnfocar = if (fichaEnfocar == fichaActual) null else fichaEnfocar
            if (aEnfocar != null) {
                fijarExtras18(extras, EsquiEstacionExtras())
                val datos = leerDatos2(portada)
                // Same rule as when a station is tapped: the portada's own ficha is stored as null
                // rather than by name.
                fijarTexto9(fichaElegida, if (aEnfocar != datos?.ficha) aEnfocar else null)
            }
        }
    }
    scope.launch {
        // Tras mostrar el aviso, se limpia y se admite un nuevo cambio
        delay(2_000)
        aviso.value = null
        ocupado.value = false
    }
}

@Composable
private fun esquiPortadaPantallaCuerpo(scroll: ScrollState, enLista: MutableState<Boolean>, fichaActual: String?, alTocar: (String) -> Unit, alCambiar: (String, Boolean) -> Unit, alElegir: (String) -> Unit, navegador: Navegador, miEstacion: String?, marcado: Boolean, instante: Long?, context: Context, lista: EsquiPortadaDatos.EstacionLista, feedback: HapticFeedback, alVolver: () -> Unit, alIrALista: () -> Unit, texto: MutableState<String?>, cargando: MutableState<Boolean>, abierto: MutableState<Boolean>, marcas: SnapshotStateMap<String, Boolean>, editando: MutableState<Boolean>, buscando: MutableState<Boolean>, confirmando: MutableState<Boolean>, avisando: MutableState<Boolean>, expandido: MutableState<Boolean>) {
    // El contenido de la pantalla se dibuja sobre el fondo nevado
    FondoNieve {
        esquiPortadaPantallaFondo(scroll, enLista, fichaActual, alTocar, alCambiar, alElegir, navegador, miEstacion, marcado, instante, context, lista, feedback, alVolver, alIrALista, texto, cargando, abierto, marcas, editando, buscando, confirmando, avisando, expandido, this)
    }
}
