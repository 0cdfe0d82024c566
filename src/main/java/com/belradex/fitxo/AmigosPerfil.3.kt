package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Composables for the profile header with its options menu, and for the
// error or loading state of the friend profile.

@Composable
private fun LazyItemScope.perfilItemCabecera(
    navegador: Navegador,
    pa: PerfilPA?,
    esp: Boolean,
    scope: CoroutineScope,
    id: String,
    sesion: String,
    accionPendiente: MutableState<String?>,
    denunciaPA: MutableState<PedirDenunciaPA?>,
    mostrarDenuncia: MutableState<Boolean>,
    mostrarBloqueo: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    enviando: MutableState<Boolean>,
    error: MutableState<String?>
) {
    CabeceraAtrasPA(
        null,
        navegador,
        contenido = {
            perfilContenidoMenu(pa, esp, scope, id, sesion, accionPendiente, denunciaPA, mostrarDenuncia, mostrarBloqueo, mensaje, enviando, error)
        }
    )
}

@Composable
private fun perfilContenidoMenu(
    pa: PerfilPA?,
    esp: Boolean,
    scope: CoroutineScope,
    id: String,
    sesion: String,
    accionPendiente: MutableState<String?>,
    denunciaPA: MutableState<PedirDenunciaPA?>,
    mostrarDenuncia: MutableState<Boolean>,
    mostrarBloqueo: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    enviando: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // No options menu is drawn until the profile data is present, so a null pa leaves the header
    // with only its back control.
    pa?.let { p ->
        Box(modifier = Modifier.padding(end = 6.dp), contentAlignment = Alignment.TopStart) {
            // These callbacks only set state, such as the pending report data or the flags that
            // open the report and block dialogs.
            val opciones = opcionesPerfil(
                d = p,
                esp = esp,
                reaccionar = { pt -> denunciaPA.value = pt },
                abrirDenunciar = { mostrarDenuncia.value = true },
                abrirBloquear = { mostrarBloqueo.value = true },
                accion = remember(scope, esp, id, accionPendiente, sesion) { { a: String -> mandar(scope, id, mensaje, esp, enviando, sesion, accionPendiente, error, "accion" to a, "id" to sesion) } }
            )
            MenuPuntosPA(opciones = opciones)
        }
    }
}

@Composable
private fun LazyItemScope.perfilItemEstado(
    scope: CoroutineScope,
    accionPendiente: MutableState<String?>,
    id: String,
    error: MutableState<String?>,
    datos: MutableState<PerfilPA?>,
    esp: Boolean
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A non-null error means the load failed, so the message and a retry button replace the
        // spinner. Otherwise the load is still running.
        if (error.value != null) {
            Text(
                text = error.value.orEmpty(),
                color = Tinta.grisTexto, textAlign = TextAlign.Center
            )
            TextButton(
                onClick = remember(scope, accionPendiente, id) { { lanzarReintento(scope, id, accionPendiente, error, datos) } }
            ) {
                Text(text = textoPA(esp, "Reintentar", "Try again"), color = verdeMedioPA)
            }
        } else {
            CircularProgressIndicator(color = Tinta.turquesa)
        }
    }
}

// Runs the retry in the screen's coroutine scope.
private fun lanzarReintento(
    scope: CoroutineScope,
    id: String,
    accionPendiente: MutableState<String?>,
    error: MutableState<String?>,
    datos: MutableState<PerfilPA?>
) {
    scope.launch {
        reintentoCoroutine(id, accionPendiente, error, datos)
    }
}
