package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pantalla de espera mientras se genera el entreno: al terminar, vuelve atrás y abre el resultado.
@Composable
fun EntrenoIAMovil(ruta: String, nav: Navegador) {
    val context = LocalContext.current
    val en = Idioma.en(context)

    // Keyed on ruta: a new route cancels the running generation and starts again, while
    // recomposition alone does not.
    LaunchedEffect(ruta) {
        val params = parametrosRuta(ruta)
        // A missing minutos defaults to "45", otra is true only for exactly "1", and gym may be
        // null.
        val resultado = IAMovil.entreno(params["minutos"] ?: "45", params["gym"], params["otra"] == "1")
        // Back first, then open, so the result is opened after leaving the waiting screen.
        nav.atras()
        nav.abrir(resultado)
    }

    FondoFitXO {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = Tinta.Turquesa)
            Text(
                TextosIAMovil.montando(en),
                color = Tinta.GrisTexto,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
