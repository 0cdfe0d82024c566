/*
 * Waits on a progress screen while a service link is either finished from the service's reply or
 * started, then leaves or explains why it failed. A launched effect picks the path from the
 * route's parameters. Its result either sends the user back or stores an error text. That state is
 * what makes the alert dialog appear.
 */
package com.belradex.fitxo

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pantalla de paso para conectar un servicio: si la ruta trae la vuelta del servicio
 * (`code` o `error`) la termina; si no, abre el permiso. Al acabar vuelve atrás, y si
 * falla muestra el motivo.
 */
@Composable
fun PantallaConectar(ruta: String, nav: Navegador) {
    val c = LocalContext.current
    val en = Idioma.en(c)
    // The service key is the text after the prefix, cut at the query or the next slash, e.g.
    // "/conectar/x?code=1" gives "x".
    val p = ruta.removePrefix("/conectar/").substringBefore('?').substringBefore('/')
    var fallo by remember { mutableStateOf<String?>(null) }

    // Keyed on the route, so it runs once per route and not on every recomposition.
    LaunchedEffect(ruta) {
        val params = parametrosRuta(ruta)
        // Either key means the service has already answered, even with an error, so the link is
        // finished instead of reopening the permission page.
        val vuelta = if (params["code"] != null || params["error"] != null)
            ConectarFuera.terminar(ConectarFuera.Enlace(p, params))
        else
            ConectarFuera.conectar(c, p)
        // Only a failure keeps this screen open: its text goes into state, which shows the dialog
        // below.
        when (vuelta) {
            ConectarFuera.Vuelta.Conectada -> {
                // A toast that throws is ignored, so going back still happens.
                runCatching {
                    Toast.makeText(c, ConectarFuera.textoConectado(p, en), Toast.LENGTH_LONG).show()
                }
                nav.atras()
            }
            ConectarFuera.Vuelta.Cancelada -> nav.atras()
            is ConectarFuera.Vuelta.Fallo -> fallo = vuelta.texto
        }
    }

    FondoFitXO {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = Tinta.Turquesa)
            // The service name follows the same language as the rest of the sentence.
            Text(
                if (en) "Opening the permission page of ${ConectarFuera.nombre(p, true)}…"
                else "Abriendo el permiso de ${ConectarFuera.nombre(p, false)}…",
                color = Tinta.GrisTexto,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    // Both ways out clear the error before going back, so the dialog is not composed again.
    fallo?.let { texto ->
        AlertDialog(
            onDismissRequest = { fallo = null; nav.atras() },
            confirmButton = {
                TextButton(onClick = { fallo = null; nav.atras() }) {
                    Text(if (en) "OK" else "Vale")
                }
            },
            title = { Text(if (en) "Couldn't connect" else "No se ha podido conectar") },
            text = { Text(texto) },
        )
    }
}
