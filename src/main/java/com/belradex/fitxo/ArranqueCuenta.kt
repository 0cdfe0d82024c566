package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Ya dentro: si el consentimiento de salud quedó pendiente al entrar, lo pide antes de las
 * pestañas. «Ahora no» sigue sin él (Health Connect no se lee) y lo vuelve a pedir al abrir la app.
 */
@Composable
fun ArranqueCuenta(content: @Composable () -> Unit) {
    val c = LocalContext.current
    val en = Idioma.en(c)
    val alcance = rememberCoroutineScope()
    var falta by remember { mutableStateOf(HealthConnectConsentimiento.falta(c)) }
    var ahoraNo by remember { mutableStateOf(false) }
    val trabajando = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    if (!falta || ahoraNo) {
        content()
    } else FondoFitXO {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LogoFitXO(68)
            HojaConsentimientoSalud(en, trabajando.value, error.value,
                aceptar = {
                    trabajando.value = true
                    alcance.launch {
                        consentimientoAceptar({ HealthConnectConsentimiento.aceptar(c, en) }, listo = {
                            falta = false
                            ambitoApp.launch { HealthConnectSincronizar.alEntrar(c.applicationContext) }
                        }, trabajando, error)
                    }
                },
                ahoraNo = { ahoraNo = true })
        }
    }
}

// El texto del consentimiento de salud con «Aceptar» y «Ahora no» (al entrar y después).
@Composable
internal fun HojaConsentimientoSalud(en: Boolean, trabajando: Boolean, error: String?, aceptar: () -> Unit, ahoraNo: () -> Unit) {
    Text(tx(en, "Tus datos de salud", "Your health data"), color = TintaEntrada.tinta, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Text(tx(en,
        "Para tus resúmenes, FitXO lee de Health Connect tus pasos, entrenos, sueño, pulso y medidas, y los guarda en tu cuenta. Solo los usa para enseñártelos a ti y puedes dejar de compartirlos en Ajustes.",
        "For your summaries, FitXO reads your steps, workouts, sleep, heart rate and measurements from Health Connect and keeps them in your account. They're only used to show them to you, and you can stop sharing them in Settings."),
        color = TintaEntrada.gris, textAlign = TextAlign.Center)
    error?.let { Text(it, Modifier.fillMaxWidth(), color = TintaEntrada.rojo, fontSize = 14.sp, textAlign = TextAlign.Center) }
    BotonNegro(tx(en, "Aceptar", "Accept"), cargando = trabajando, onClick = aceptar)
    TextButton(onClick = ahoraNo, enabled = !trabajando) { Text(tx(en, "Ahora no", "Not now"), color = TintaEntrada.gris) }
}
